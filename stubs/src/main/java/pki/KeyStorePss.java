package pki;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the crypto box: signs with the key and certificate stored under the certID alias
 * in a PKCS#12 keystore, whose password is the system property {@link #PASSWORD}. The result is
 * a CMS SignedData (RSA with SHA-1) with the signer's certificate and the signed attributes
 * content type, message digest and signing time.
 */
public class KeyStorePss implements Pss {

	public static final String PASSWORD = "pki.keystore.password";

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private final String keystore;

	public KeyStorePss(String keystore) {
		this.keystore = keystore;
	}

	public byte[] signData(byte[] data, boolean detached, String certID) throws Exception {
		char[] password = System.getProperty(PASSWORD, "").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password);
		}
		PrivateKey key = (PrivateKey) store.getKey(certID, password);
		if (key == null) {
			throw new KeyStoreException("No key under the alias " + certID + " in " + keystore);
		}
		X509Certificate certificate = (X509Certificate) store.getCertificate(certID);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSigner(key, certificate, CMSSignedDataGenerator.DIGEST_SHA1);
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(certificate))));
		return generator.generate(new CMSProcessableByteArray(data), !detached, "BC").getEncoded();
	}

	public String signDataB64(byte[] data, boolean detached, String certID) throws Exception {
		return Base64.getEncoder().encodeToString(signData(data, detached, certID));
	}
}
