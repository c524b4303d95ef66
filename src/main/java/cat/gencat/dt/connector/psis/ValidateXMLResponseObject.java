package cat.gencat.dt.connector.psis;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import schema.core._0._1.dss.tc.names.oasis.DetailType;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

/**
 * Class that wraps the result of ValidateXML PSIS
 */
public class ValidateXMLResponseObject extends CertificateResponseObject {

	public static String PSIS$MINOR$VALID = "valid:signature:onAllDocuments";
	public static String PSIS$XADES$SignatureTimeStamp$CreationTime = "dss:CreationTime";
	public static String PSIS$FORMAT$XADES_T = "urn:oasis:names:tc:dss:1.0:profiles:XAdES:forms:ES-T";
	public static String PSIS$FORMAT$XADES_C = "urn:oasis:names:tc:dss:1.0:profiles:XAdES:forms:ES-C";
	public static String PSIS$DETAIL$VALIDATIONTIME = "urn:oasis:names:tc:dss:1.0:detail:ValidationTime";

	/**
	 * Parse result of ValidateXML PSIS
	 * 
	 * @param resp
	 */
	public ValidateXMLResponseObject(final VerifyResponseDocument.VerifyResponse resp) {
		// Only the ValidationTime detail below is read here; any other attributes come from the
		// parent constructor.
		super(resp);
		if (resp.getOptionalOutputs() != null) {
			if (resp.getOptionalOutputs().getProcessingDetails() != null) {
				final DetailType[] validDetails = resp.getOptionalOutputs()
						.getProcessingDetails().getValidDetailArray();
				// A validation-time detail is matched by type, ignoring case. If several match,
				// the last one wins.
				for (final DetailType detailType : validDetails) {
					if (detailType.getType().equalsIgnoreCase(
							PSIS$DETAIL$VALIDATIONTIME)) {
						att.put("ValidationTime", detailType.getMessage()
								.getStringValue());
					}

				}
			}
		}
		// We extract the signature Creation Time and the signature type
		final Document doc = resp.getDomNode().getOwnerDocument();
		if (doc != null) {
			// This matches the qualified name literally, so only elements written with the "dss"
			// prefix are found. The search covers the whole owner document. The last match
			// overwrites earlier ones.
			final NodeList time = doc
					.getElementsByTagName(PSIS$XADES$SignatureTimeStamp$CreationTime);
			if (time != null) {
				for (int i = 0; i < time.getLength(); i++) {
					final Node creationTime = time.item(i);
					// This stores the text of the element's first child node.
					att.put(PSIS$XADES$SignatureTimeStamp$CreationTime,
							creationTime.getFirstChild().getNodeValue());
				}
			}
			final NodeList typeSignature = doc
					.getElementsByTagName("dss:UpdatedSignature");
			if (typeSignature != null) {
				for (int i = 0; i < typeSignature.getLength(); i++) {
					final Element updatedSignature = (Element) typeSignature.item(i);
					// When the Type attribute is absent, DOM returns an empty string, so the key
					// is still stored.
					att.put("typeSignature", updatedSignature.getAttribute("Type"));
				}
			}
		}
	}

	/**
	 * This method determine if the document has a valid signature or not.
	 * 
	 * @return true if the signature is valid
	 */
	@Override
	public boolean isValid() {

		// StringUtils.contains is false for a null result, so a missing major code counts as
		// invalid. It matches a substring, not equality.
		if (!(StringUtils.contains(getResultMajor(), PSIS$MAJOR$OK))) {
			return false;
		}
		if (!(StringUtils.contains(getResultMinor(), PSIS$MINOR$VALID))) {
			return false;
		}
		return true;
	}

	/**
	 * This method determine if the signature is a XAdES-T format signature or
	 * not.
	 * 
	 * @return boolean with the status of the signature
	 */
	public boolean isSignatureXadesT() {
		if (!isValid())
			return false;
		// XAdES-T is only reported for a valid signature. A missing type gives false.
		if (!(StringUtils.contains(getTypeSignature(), PSIS$FORMAT$XADES_T)))
			return false;
		return true;
	}

	/**
	 * This method determine if the signature is a XAdES-C format signature or
	 * not.
	 * 
	 * @return boolean with the status of the signature
	 */
	public boolean isSignatureXadesC() {
		if (!isValid())
			return false;
		if (!(StringUtils.contains(getTypeSignature(), PSIS$FORMAT$XADES_C)))
			return false;
		return true;

	}

	/**
	 * This method returns the date when the signature is create.
	 * 
	 * @return String with the date
	 */
	public String getSignatureCreationTime() {
		return att.get(PSIS$XADES$SignatureTimeStamp$CreationTime);
	}

	/**
	 * This method returns the type of the signature
	 * 
	 * @return String with the type signature
	 */
	public String getTypeSignature() {
		return att.get("typeSignature");
	}

	/**
	 * This method returns the date of the validation
	 * 
	 * @return String with the date
	 */
	public String getValidationTime() {
		return att.get("ValidationTime");
	}

}
