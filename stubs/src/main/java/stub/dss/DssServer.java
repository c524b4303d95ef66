package stub.dss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DSS (OASIS Digital Signature Services) validation web service, which can't be
 * reached here. It answers SOAP 1.1 dss:VerifyRequest posts on any path with a dss:VerifyResponse
 * computed from the request: certificates are checked against their dates and an optional CRL, CMS
 * signatures are verified with BouncyCastle, and XML signatures by {@link XmlSignatureCheck}.
 * Start: {@code DssServer <port> [crl-file]}.
 */
public class DssServer implements HttpHandler {

	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";
	static final String XSS = "urn:oasis:names:tc:dss:1.0:profiles:XSS";
	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String MAJOR = "urn:oasis:names:tc:dss:1.0:resultmajor:";
	static final String CERT_MINOR = "urn:oasis:names:tc:dss:1.0:profiles:XSS:resultminor:valid:certificate:";
	static final String VALID_SIGNATURE = "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:onAllDocuments";
	static final String INVALID_SIGNATURE = "urn:oasis:names:tc:dss:1.0:resultminor:invalid:IncorrectSignature";
	static final String ATTRIBUTE = "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:";
	static final String SUBJECT = ATTRIBUTE + "SubjectDistinguishedName:";
	static final String LOCAL_ATTRIBUTE = "urn:catcert:psis:certificateAttributes:";
	static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private final X509CRL crl;

	private final KeyPair responseKey;

	public DssServer(X509CRL crl) throws Exception {
		this.crl = crl;
		this.responseKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public static HttpServer start(int port, X509CRL crl) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new DssServer(crl));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		X509CRL crl = null;
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
			}
		}
		HttpServer server = start(Integer.parseInt(args[0]), crl);
		System.out.println("DSS stand-in listening on http://localhost:" + server.getAddress().getPort() + "/dss");
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			Document request = parse(exchange.getRequestBody().readAllBytes());
			Element body = child(request.getDocumentElement(), SOAP, "Body");
			Document response = verify(child(body, DSS, "VerifyRequest"));
			Document envelope = newDocument();
			Element envelopeElement = envelope.createElementNS(SOAP, "soapenv:Envelope");
			envelope.appendChild(envelopeElement);
			Element responseBody = envelope.createElementNS(SOAP, "soapenv:Body");
			envelopeElement.appendChild(responseBody);
			responseBody.appendChild(envelope.importNode(response.getDocumentElement(), true));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(envelope), new StreamResult(out));
			answer = out.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
		} catch (Exception e) {
			answer = String.valueOf(e).getBytes("UTF-8");
			exchange.sendResponseHeaders(500, answer.length);
		}
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Computes the dss:VerifyResponse for a dss:VerifyRequest. */
	Document verify(Element request) throws Exception {
		Verification verification = new Verification();
		try {
			Element signatureObject = child(request, DSS, "SignatureObject");
			Element documents = child(request, DSS, "InputDocuments");
			Element cms = child(signatureObject, DSS, "Base64Signature");
			Element certificate = descendant(child(signatureObject, DSS, "Other"), DS, "X509Certificate");
			if (cms != null && "urn:ietf:rfc:3852".equals(cms.getAttribute("Type"))) {
				verification.signature(verifyCms(decode(cms), documents, verification));
			} else if (child(signatureObject, DSS, "SignaturePtr") != null || child(signatureObject, DS, "Signature") != null) {
				verification.signature(XmlSignatureCheck.verify(signatureObject, documents, verification));
			} else if (certificate != null) {
				verification.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(decode(certificate)));
				verification.minor = CERT_MINOR + certificateStatus(verification.certificate);
			} else {
				throw new IllegalArgumentException("No signature object that can be verified");
			}
		} catch (Exception e) {
			verification = new Verification();
			verification.major = MAJOR + "RequesterError";
			verification.minor = null;
		}
		return response(verification, child(request, DSS, "OptionalInputs"));
	}

	private String certificateStatus(X509Certificate certificate) {
		Date now = new Date();
		if (now.before(certificate.getNotBefore()) || now.after(certificate.getNotAfter())) {
			return "Expired";
		}
		return crl != null && crl.isRevoked(certificate) ? "Revoked" : "Definitive";
	}

	private boolean verifyCms(byte[] signature, Element documents, Verification verification) throws Exception {
		Element hash = descendant(documents, DS, "DigestValue");
		Element data = descendant(documents, DSS, "Base64Data");
		CMSSignedData signed;
		if (hash != null) {
			// The detached hash is always read as SHA-1, whatever ds:DigestMethod the request
			// names, whereas the DSS protocol lets the request name its digest algorithm.
			signed = new CMSSignedData(Collections.singletonMap(CMSSignedDataGenerator.DIGEST_SHA1, decode(hash)), signature);
		} else if (data != null) {
			signed = new CMSSignedData(new CMSProcessableByteArray(decode(data)), signature);
		} else {
			signed = new CMSSignedData(signature);
		}
		boolean valid = !signed.getSignerInfos().getSigners().isEmpty();
		CertStore certificates = signed.getCertificatesAndCRLs("Collection", "BC");
		for (Object signerObject : signed.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) signerObject;
			X509Certificate certificate = (X509Certificate) certificates.getCertificates(signer.getSID()).iterator().next();
			verification.certificate = certificate;
			try {
				valid &= signer.verify(certificate, "BC");
			} catch (Exception e) {
				valid = false;
			}
		}
		return valid;
	}

	private Document response(Verification verification, Element options) throws Exception {
		Document document = newDocument();
		Element response = document.createElementNS(DSS, "dss:VerifyResponse");
		document.appendChild(response);
		Element result = add(response, DSS, "dss:Result", null);
		add(result, DSS, "dss:ResultMajor", verification.major);
		if (verification.minor != null) {
			add(result, DSS, "dss:ResultMinor", verification.minor);
		}
		Element outputs = add(response, DSS, "dss:OptionalOutputs", null);
		if (child(options, DSS, "ReturnProcessingDetails") != null) {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			Element detail = add(add(outputs, DSS, "dss:ProcessingDetails", null), DSS, "dss:ValidDetail", null);
			detail.setAttribute("Type", "urn:oasis:names:tc:dss:1.0:detail:ValidationTime");
			add(detail, DSS, "dss:Message", utc.format(new Date()));
		}
		if (verification.form != null) {
			add(outputs, DSS, "dss:UpdatedSignature", null).setAttribute("Type", verification.form);
			add(outputs, DSS, "dss:CreationTime", verification.creationTime.toString());
		}
		Element asked = child(options, XSS, "ReturnX509CertificateInfo");
		if (asked != null && verification.certificate != null) {
			Map<String, String> attributes = attributes(verification.certificate);
			Element info = add(outputs, XSS, "xss:X509CertificateInfo", null);
			NodeList designators = asked.getElementsByTagNameNS(XSS, "AttributeDesignator");
			for (int i = 0; i < designators.getLength(); i++) {
				String name = ((Element) designators.item(i)).getAttribute("Name");
				if (attributes.get(name) != null) {
					Element attribute = add(info, SAML, "saml:Attribute", null);
					attribute.setAttribute("Name", name);
					add(attribute, SAML, "saml:AttributeValue", attributes.get(name));
				}
			}
		}
		if (child(options, DSS, "ReturnSignedResponse") != null) {
			sign(response, add(outputs, DSS, "dss:ResponseSignature", null));
		}
		return document;
	}

	/** Signs the whole response (enveloped) with the stand-in's own key, into the given element. */
	private void sign(Element response, Element into) throws Exception {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory keys = factory.getKeyInfoFactory();
		factory.newXMLSignature(factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
						Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
						null, null))),
				keys.newKeyInfo(Collections.singletonList(keys.newKeyValue(responseKey.getPublic()))))
				.sign(new DOMSignContext(responseKey.getPrivate(), into));
	}

	/** The certificate attributes that the XSS profile names, as far as the certificate holds them. */
	static Map<String, String> attributes(X509Certificate certificate) throws Exception {
		X509Name subject = PrincipalUtil.getSubjectX509Principal(certificate);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(ATTRIBUTE + "SerialNumber", certificate.getSerialNumber().toString());
		StringBuilder usages = new StringBuilder();
		for (int i = 0; certificate.getKeyUsage() != null && i < certificate.getKeyUsage().length; i++) {
			if (certificate.getKeyUsage()[i]) {
				usages.append(usages.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
			}
		}
		attributes.put(ATTRIBUTE + "KeyUsages", usages.length() > 0 ? usages.toString() : null);
		attributes.put(SUBJECT + "organizationName", first(subject, X509Name.O));
		attributes.put(SUBJECT + "commonName", first(subject, X509Name.CN));
		attributes.put(SUBJECT + "givenName", first(subject, X509Name.GIVENNAME));
		attributes.put(SUBJECT + "surname", first(subject, X509Name.SURNAME));
		attributes.put(SUBJECT + "title", first(subject, X509Name.T));
		String email = first(subject, X509Name.EmailAddress);
		if (email == null && certificate.getSubjectAlternativeNames() != null) {
			for (List<?> name : certificate.getSubjectAlternativeNames()) {
				email = ((Integer) name.get(0)) == 1 ? (String) name.get(1) : email;
			}
		}
		attributes.put(ATTRIBUTE + "SubjectEmail", email);
		byte[] policies = certificate.getExtensionValue("2.5.29.32");
		if (policies != null) {
			ASN1Sequence sequence = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(policies));
			attributes.put(ATTRIBUTE + "CertificatePolicies",
					PolicyInformation.getInstance(sequence.getObjectAt(0)).getPolicyIdentifier().getId());
		}
		attributes.put(ATTRIBUTE + "IssuerDistinguishedName:commonName",
				first(PrincipalUtil.getIssuerX509Principal(certificate), X509Name.CN));
		attributes.put(LOCAL_ATTRIBUTE + "KeyOwnerNIF", first(subject, X509Name.SN));
		attributes.put(LOCAL_ATTRIBUTE + "CertificateType", first(subject, X509Name.OU));
		return attributes;
	}

	private static String first(X509Name name, DERObjectIdentifier type) {
		Vector<?> values = name.getValues(type);
		return values.isEmpty() ? null : (String) values.get(0);
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static Document newDocument() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().newDocument();
	}

	/** The first child element with the given name, or null. */
	static Element child(Element parent, String namespace, String localName) {
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/** The first descendant element with the given name, or null. */
	static Element descendant(Element parent, String namespace, String localName) {
		NodeList found = parent == null ? null : parent.getElementsByTagNameNS(namespace, localName);
		return found == null || found.getLength() == 0 ? null : (Element) found.item(0);
	}

	static byte[] decode(Element base64) {
		return Base64.getMimeDecoder().decode(base64.getTextContent());
	}

	static Element add(Element parent, String namespace, String name, String text) {
		Element element = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/** What a verification found. */
	static class Verification {
		String major = MAJOR + "Success";
		String minor;
		X509Certificate certificate;
		String form;
		Date creationTime;

		void signature(boolean valid) {
			minor = valid ? VALID_SIGNATURE : INVALID_SIGNATURE;
		}
	}
}
