/*
 * Makes enveloped, enveloping, detached and time-stamped XML signatures with the JDK XML signature
 * API and the test keystore, sends them through ValidateXMLImpl to the local DSS server, and
 * checks the parsed answers. Setup reuses ValidationServiceTest to start the server and load the
 * keystore, so that must happen before the shared validator gets its URL. sign builds every
 * signature, reference makes its single reference, and text turns the result into request text and
 * a file. The time-stamped case adds XAdES unsigned properties to a finished enveloping signature.
 */
package cat.gencat.dt.connector.psis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import cat.gencat.dt.connector.utils.UtilsDateDT;

import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

/**
 * XML signatures made here with the JDK, validated through the DSS stand-in. The signatures are
 * also left in target/xml-signatures for the README's example commands.
 */
public class ValidateXMLServiceTest {

	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * The detached content: it is written to document.txt and handed to the signer in place of the
	 * reference URI.
	 */
	static final byte[] DETACHED = "Contingut del document signat".getBytes();
	static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");
	/**
	 * One validator for all tests; start gives it its URL once the server's port is known.
	 */
	static ValidateXMLImpl validator = new ValidateXMLImpl();

	@BeforeClass
	public static void start() throws Exception {
		// The server and keystore must exist before configure reads the port into the URL.
		ValidationServiceTest.start();
		ValidationServiceTest.configure(validator);
		Files.createDirectories(Paths.get("target/xml-signatures"));
		Files.write(Paths.get("target/xml-signatures/document.txt"), DETACHED);
	}

	@AfterClass
	public static void stop() {
		ValidationServiceTest.stop();
	}

	static Document document(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// XML signatures need a namespace-aware DOM; null gives an empty document to sign into.
		factory.setNamespaceAware(true);
		return xml == null ? factory.newDocumentBuilder().newDocument()
				: factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** Signs with the test keystore's signer, SHA-1 digests (as DSS hashes are) and RSA-SHA256. */
	static Element sign(Node parent, Reference reference, List<XMLObject> objects) throws Exception {
		PrivateKey key = (PrivateKey) ValidationServiceTest.keystore.getKey("signer", "changeit".toCharArray());
		KeyInfoFactory keys = FACTORY.getKeyInfoFactory();
		DOMSignContext context = new DOMSignContext(key, parent);
		// The reference named by ValidateXMLImpl.reference resolves to the DETACHED bytes instead
		// of being fetched; any other URI uses the factory's default dereferencer.
		context.setURIDereferencer((ref, ctx) -> ValidateXMLImpl.reference.equals(ref.getURI())
				? new OctetStreamData(new ByteArrayInputStream(DETACHED)) : FACTORY.getURIDereferencer().dereference(ref, ctx));
		FACTORY.newXMLSignature(FACTORY.newSignedInfo(
				FACTORY.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				FACTORY.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(reference)),
				keys.newKeyInfo(Collections.singletonList(keys.newX509Data(Collections.singletonList(
						ValidationServiceTest.keystore.getCertificate("signer"))))), objects, null, null).sign(context);
		// Signing appends the Signature element to parent, so it is the last child.
		return (Element) parent.getLastChild();
	}

	static Reference reference(String uri, List<Transform> transforms) throws Exception {
		// The digest is SHA-1; null transforms means none.
		return FACTORY.newReference(uri, FACTORY.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
	}

	/** The signature inside a dss:SignatureObject, as the service methods take it; kept in a file. */
	static String text(Node node, String file) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
		// The XML declaration is dropped so the text can stand alone or sit inside the wrapper.
		String text = out.toString().replaceFirst("^<\\?xml[^>]*>", "");
		// A whole Document, as in the enveloped case, is sent as it is; a Signature element is
		// wrapped in dss:SignatureObject.
		if (node instanceof Element) {
			text = "<dss:SignatureObject xmlns:dss='urn:oasis:names:tc:dss:1.0:core:schema'>" + text + "</dss:SignatureObject>";
		}
		Files.write(Paths.get("target/xml-signatures", file), text.getBytes("UTF-8"));
		return text;
	}

	static ValidateXMLResponseObject read(VerifyResponseDocument response) {
		return new ValidateXMLResponseObject(response.getVerifyResponse());
	}

	static Element enveloping() throws Exception {
		Document holder = document(null);
		Element data = holder.createElementNS("urn:example:dades", "d:Sollicitud");
		// The prefix is declared as an attribute so that the data element carries its namespace
		// declaration in the DOM that is signed.
		data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "urn:example:dades");
		data.setTextContent("Alta de l'expedient 2026/17");
		// The object's Id Dades is what the #Dades reference points at.
		List<XMLObject> objects = Collections.singletonList(FACTORY.newXMLObject(
				Collections.singletonList(new DOMStructure(data)), "Dades", null, null));
		return sign(holder, reference("#Dades", null), objects);
	}

	@Test
	public void envelopedSignatureIsValid() throws Exception {
		Document invoice = document("<factura xmlns='urn:example:factura'><import>120.50</import></factura>");
		// The empty URI signs the whole document; the enveloped transform leaves the Signature
		// itself out of the digest.
		sign(invoice.getDocumentElement(), reference("", Collections.singletonList(
				FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null))), null);
		ValidateXMLResponseObject response = read(validator.validateEnveloped(text(invoice, "enveloped.xml")));
		assertTrue(response.isValid());
		assertEquals("12345678Z", response.getKeyOwnerNIF());
		assertNotNull(UtilsDateDT.convertUTCTimeToLocalTime(response.getValidationTime()));
		// No time stamp was added, so the signature is not XAdES-T.
		assertFalse(response.isSignatureXadesT());
	}

	@Test
	public void envelopingSignatureIsValid() throws Exception {
		assertTrue(read(validator.validateEnveloping(text(enveloping(), "enveloping.xml"))).isValid());
	}

	@Test
	public void detachedSignatureIsValidOnlyForItsDocument() throws Exception {
		String signature = text(sign(document(null), reference(ValidateXMLImpl.reference, null), null), "detached.xml");
		// The two-argument call uses the default reference; the hash form sends the SHA-1 of the
		// same bytes.
		assertTrue(read(validator.validateDetached(signature, DETACHED)).isValid());
		assertTrue(read(validator.validateDetachedHash(signature, MessageDigest.getInstance("SHA-1").digest(DETACHED))).isValid());
		ValidateXMLResponseObject altered = read(validator.validateDetached(signature, "Contingut alterat".getBytes(),
				ValidateXMLImpl.reference));
		// Changed content keeps the Success major while isValid is false, so validity comes from
		// the minor result.
		assertFalse(altered.isValid());
		assertTrue(altered.getResultMajor().endsWith("Success"));
	}

	@Test
	public void timeStampedSignatureIsXadesT() throws Exception {
		Element signature = enveloping();
		// The time stamp covers the SignatureValue element's Base64 text as it stands in the
		// document.
		byte[] value = signature.getElementsByTagNameNS(DS, "SignatureValue").item(0).getTextContent().getBytes();
		TimeStampTokenGenerator tsa = new TimeStampTokenGenerator(
				(PrivateKey) ValidationServiceTest.keystore.getKey("tsa", "changeit".toCharArray()),
				(X509Certificate) ValidationServiceTest.keystore.getCertificate("tsa"), "1.3.14.3.2.26", "1.2.3.4");
		// An empty certificate store puts no certificates into the token.
		tsa.setCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters()));
		// Whole seconds, one minute back: 1700000012345 ms becomes 1700000012000 and then
		// 1699999952000, so equality can hold against a creation time read back to the second.
		Date time = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
		byte[] token = tsa.generate(new TimeStampRequestGenerator().generate("1.3.14.3.2.26",
				MessageDigest.getInstance("SHA-1").digest(value)), BigInteger.ONE, time, "BC").getEncoded();
		// The new ds:Object is not covered by the #Dades reference, so adding it after signing
		// leaves the signature valid.
		Element object = (Element) signature.appendChild(signature.getOwnerDocument().createElementNS(DS, "ds:Object"));
		String xades = "http://uri.etsi.org/01903/v1.3.2#";
		Node properties = object;
		// Each element is appended inside the previous one, giving the nested chain down to
		// EncapsulatedTimeStamp.
		for (String name : new String[] { "QualifyingProperties", "UnsignedProperties", "UnsignedSignatureProperties",
				"SignatureTimeStamp", "EncapsulatedTimeStamp" }) {
			properties = properties.appendChild(signature.getOwnerDocument().createElementNS(xades, "xades:" + name));
		}
		// The innermost element holds the encoded token in Base64.
		properties.setTextContent(java.util.Base64.getEncoder().encodeToString(token));
		ValidateXMLResponseObject response = read(validator.validateEnveloping(text(signature, "xades-t.xml")));
		assertTrue(response.isSignatureXadesT());
		assertFalse(response.isSignatureXadesC());
		// The reported creation time is the time-stamp time, not the clock at signing.
		assertEquals(time, UtilsDateDT.convertTimeToLocalTime(response.getSignatureCreationTime()));
	}
}
