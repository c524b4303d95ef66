/*
 * Verifies XML signatures for DssServer: the signature, or the inline document a SignaturePtr
 * names, is copied into a fresh document with every Id attribute marked as an ID. It is then
 * validated with the JDK API using the first certificate in the signature's own KeyInfo, without
 * any trust check. A DocumentHash reference is matched by digest alone. A XAdES time-stamp, read
 * but not verified, sets the ES-T or ES-C form and the creation time.
 */
package stub.dss;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Part of the DSS stand-in: verifies XML signatures (enveloped, enveloping, detached and detached
 * by hash) with the JDK's XML signature API, the key taken from the signature's own certificate,
 * and reads the XAdES time-stamp that makes a signature ES-T or ES-C.
 */
class XmlSignatureCheck extends KeySelector {

	private X509Certificate certificate;

	static boolean verify(Element signatureObject, Element documents, DssServer.Verification verification) throws Exception {
		Document holder = DssServer.newDocument();
		Element pointer = DssServer.child(signatureObject, DssServer.DSS, "SignaturePtr");
		if (pointer != null) {
			NodeList inputs = documents.getElementsByTagNameNS(DssServer.DSS, "Document");
			for (int i = 0; i < inputs.getLength(); i++) {
				Element input = (Element) inputs.item(i);
				if (input.getAttribute("ID").equals(pointer.getAttribute("WhichDocument"))) {
					Element inline = DssServer.child(input, DssServer.DSS, "InlineXML");
					for (Node node = inline.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node instanceof Element) {
							holder.appendChild(holder.importNode(node, true));
						}
					}
				}
			}
		} else {
			holder.appendChild(holder.importNode(DssServer.child(signatureObject, DssServer.DS, "Signature"), true));
		}
		NodeList all = holder.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).hasAttribute("Id")) {
				((Element) all.item(i)).setIdAttribute("Id", true);
			}
		}
		Element signature = (Element) holder.getElementsByTagNameNS(DssServer.DS, "Signature").item(0);
		XmlSignatureCheck keys = new XmlSignatureCheck();
		DOMValidateContext context = new DOMValidateContext(keys, signature);
		// The DSS protocol sends SHA-1 hashes, which the JDK's secure validation refuses.
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		XMLSignature xmlSignature = factory.unmarshalXMLSignature(context);
		Element data = DssServer.descendant(documents, DssServer.DSS, "Base64Data");
		Element hash = DssServer.descendant(documents, DssServer.DSS, "DocumentHash");
		boolean valid;
		if (hash != null) {
			valid = xmlSignature.getSignatureValue().validate(context);
			for (Object reference : xmlSignature.getSignedInfo().getReferences()) {
				Reference ref = (Reference) reference;
				valid &= hash.getAttribute("RefURI").equals(ref.getURI())
						? MessageDigest.isEqual(ref.getDigestValue(), DssServer.decode(DssServer.child(hash, DssServer.DS, "DigestValue")))
						: ref.validate(context);
			}
		} else {
			if (data != null) {
				final String uri = ((Element) data.getParentNode()).getAttribute("RefURI");
				final byte[] bytes = DssServer.decode(data);
				final URIDereferencer standard = factory.getURIDereferencer();
				context.setURIDereferencer((reference, dereferenceContext) -> uri.equals(reference.getURI())
						? new OctetStreamData(new ByteArrayInputStream(bytes))
						: standard.dereference(reference, dereferenceContext));
			}
			valid = xmlSignature.validate(context);
		}
		verification.certificate = keys.certificate;
		Element timeStamp = DssServer.descendant(signature, "*", "EncapsulatedTimeStamp");
		if (timeStamp != null) {
			boolean complete = DssServer.descendant(signature, "*", "CompleteCertificateRefs") != null
					&& DssServer.descendant(signature, "*", "CompleteRevocationRefs") != null;
			verification.form = "urn:oasis:names:tc:dss:1.0:profiles:XAdES:forms:" + (complete ? "ES-C" : "ES-T");
			verification.creationTime = new TimeStampToken(new CMSSignedData(DssServer.decode(timeStamp)))
					.getTimeStampInfo().getGenTime();
		}
		return valid;
	}

	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
		for (Object info : keyInfo == null ? Collections.emptyList() : keyInfo.getContent()) {
			if (info instanceof X509Data) {
				for (Object content : ((X509Data) info).getContent()) {
					if (content instanceof X509Certificate) {
						certificate = (X509Certificate) content;
						final Key key = certificate.getPublicKey();
						return () -> key;
					}
				}
			}
		}
		return () -> null;
	}
}
