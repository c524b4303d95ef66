/*
 * Tests the crypto-box signer by signing sample bytes and checking the CMS with Bouncy Castle. A
 * detached signature is verified against the data supplied again, and an attached one must carry
 * content equal to the input. An unknown certificate alias must fail. The signer helper is public
 * and static so that the PDF and validation tests build their signers the same way.
 */
package cat.gencat.dt.connector.cajakriptografica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;

import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class SignerCajaCriptograficaImplTest {

	/** The signer as a caller configures it, on the test keystore through the crypto box stand-in. */
	public static SignerCajaCriptograficaImpl signer(String certID) {
		// The keystore password goes in as a system property before the signer is built.
		System.setProperty("pki.keystore.password", "changeit");
		SignerCajaCriptograficaImpl signer = new SignerCajaCriptograficaImpl();
		signer.setLoggingService(new LoggingService());
		signer.setUrl("stubs/keystore/test.p12");
		signer.setContextFactory("pki.PssContextFactory");
		signer.setNameEJB("pki/PssHome");
		signer.setCertID(certID);
		signer.initialize();
		return signer;
	}

	/**
	 * Checks only the first signer: it finds that signer's certificate among those embedded in the
	 * CMS by its identifier and verifies with the BC provider; an empty signer or certificate set
	 * throws rather than returning false.
	 */
	static boolean verifies(CMSSignedData signed) throws Exception {
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		X509Certificate certificate = (X509Certificate) signed.getCertificatesAndCRLs("Collection", "BC")
				.getCertificates(signer.getSID()).iterator().next();
		return signer.verify(certificate, "BC");
	}

	@Test
	public void signsDetachedAndAttachedCms() throws Exception {
		byte[] data = "Dades a signar".getBytes("UTF-8");
		SignerCajaCriptograficaImpl signer = signer("signer");
		// A detached signature holds no content, so the data is supplied again for verification.
		assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(data), signer.signDataDettached(data))));
		CMSSignedData attached = new CMSSignedData(Base64.getDecoder().decode(signer.signDataAttachedB64(data)));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		attached.getSignedContent().write(content);
		assertArrayEquals(data, content.toByteArray());
		assertTrue(verifies(attached));
		signer.destroy();
	}

	@Test(expected = RuntimeException.class)
	public void unknownCertificateIsThrown() {
		// An alias the keystore lacks must surface as a RuntimeException, whether from initialize
		// or from signing.
		signer("nobody").signDataDettached(new byte[] { 1, 2, 3 });
	}
}
