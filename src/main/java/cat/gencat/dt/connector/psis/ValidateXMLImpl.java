/*
 * Builds an XSS-profile VerifyRequest for each kind of XML signature and sends it with the
 * inherited call over Commons HTTP. Each public method first sets log from loggingService, so
 * loggingService must be set before any of them runs. Errors while parsing the signature text are
 * thrown to the caller, while failures inside call come back as null. The two-argument detached
 * methods delegate to the three-argument ones, passing the static reference as the document's
 * RefURI.
 */
package cat.gencat.dt.connector.psis;

import org.apache.xmlbeans.XmlObject;
import org.w3.www._2000._09.xmldsig.DigestMethodType;

import schema.core._0._1.dss.tc.names.oasis.Base64DataDocument;
import schema.core._0._1.dss.tc.names.oasis.DocumentHashDocument;
import schema.core._0._1.dss.tc.names.oasis.DocumentType;
import schema.core._0._1.dss.tc.names.oasis.InlineXMLType;
import schema.core._0._1.dss.tc.names.oasis.InputDocumentsDocument;
import schema.core._0._1.dss.tc.names.oasis.SignatureObjectType;
import schema.core._0._1.dss.tc.names.oasis.SignaturePtrDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public class ValidateXMLImpl extends ValidatePSIS implements ValidateXML {
	
    /**
     * Default RefURI for the two-argument detached methods; as a public static non-final field, a
     * change to it affects every instance.
     */
    public static String reference = "DetachedObjectReference-1";

    public ValidateXMLImpl(){
    	
    }

	public VerifyResponseDocument validateDetached(String signature, byte[] docb64)
			throws Exception {

		return validateDetached(signature, docb64, reference);

	}
    
    /**
     * Sends a caller-built request as given: no profile or optional inputs are added here.
     */
    public VerifyResponseDocument validateCustom(VerifyRequestDocument requestDocument) {
    
	    setLog(loggingService.getLog(this.getClass()));
		
	    return call(requestDocument);
    
    }
    
	@Override
	public VerifyResponseDocument validateDetached(String signature, byte[] docb64, String reference)
			throws Exception {

	    setLog(loggingService.getLog(this.getClass()));
				
		VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
		
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
		request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");
		SignatureObjectType signaturetype = SignatureObjectType.Factory.parse(signature,xmlOptions);
		request.setSignatureObject(signaturetype);
		InputDocumentsDocument.InputDocuments inpDocuments = request.addNewInputDocuments();
		Base64DataDocument.Base64Data b64data = Base64DataDocument.Base64Data.Factory.newInstance();
		// setByteArrayValue takes raw bytes and the base64 text is produced when the document is
		// saved, so docb64 is encoded once, here.
		b64data.setByteArrayValue(docb64);
		DocumentType document = inpDocuments.addNewDocument();
		document.setBase64Data(b64data);
		// The service matches the input document to the signature through this URI, so it must
		// equal the URI that the signature's Reference uses for the detached object.
		document.setRefURI(reference);

		getOptionalInputs(request);

		return call(requestDocument);

	}
    
	public VerifyResponseDocument validateEnveloping(String signature)
			throws Exception {

	    setLog(loggingService.getLog(this.getClass()));
		
		VerifyRequestDocument requestDocument = 
			VerifyRequestDocument.Factory.newInstance(xmlOptions);
		
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
		request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");
		SignatureObjectType signaturetype = SignatureObjectType.Factory.parse(signature,xmlOptions);
		request.setSignatureObject(signaturetype);

		getOptionalInputs(request);

		return call(requestDocument);

	}

	public VerifyResponseDocument validateDetachedHash(String signature, byte[] hash)
			throws Exception {
		
		return validateDetachedHash(signature, hash, reference);
		
	}

	public VerifyResponseDocument validateDetachedHash(String signature, byte[] hash, String reference)
			throws Exception {

	    setLog(loggingService.getLog(this.getClass()));
		
		VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
		request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");
		SignatureObjectType signaturetype = SignatureObjectType.Factory.parse(signature,xmlOptions);
		request.setSignatureObject(signaturetype);
		InputDocumentsDocument.InputDocuments inpDocuments = request.addNewInputDocuments();
		DocumentHashDocument.DocumentHash document = inpDocuments.addNewDocumentHash();
		DigestMethodType digestMethod = document.addNewDigestMethod();
		// The digest method is fixed to the SHA-1 identifier, so hash is expected to be a SHA-1
		// digest of 20 raw bytes.
		digestMethod.setAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
		document.setDigestValue(hash);
		document.setRefURI(reference);

		getOptionalInputs(request);

		return call(requestDocument);

	}

	public VerifyResponseDocument validateEnveloped(String signature)
	throws Exception {

    setLog(loggingService.getLog(this.getClass()));
	
	VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
	VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
	request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");
	
	InputDocumentsDocument.InputDocuments inpDocuments = request.addNewInputDocuments();
	DocumentType docu = inpDocuments.addNewDocument();
	// This ID and the SignaturePtr WhichDocument below must be the same string, so that the
	// service looks for the signature inside this inline document.
	docu.setID("EnvelopedSig");
	docu.setRefURI("");
	InlineXMLType xml = docu.addNewInlineXML();
	// Parsed without xmlOptions, so the root element of the signed document is kept rather than
	// replaced as in the other methods.
	xml.set(XmlObject.Factory.parse(signature));
	SignatureObjectType signaturetype = request.addNewSignatureObject();
	SignaturePtrDocument.SignaturePtr pointer = signaturetype.addNewSignaturePtr();
	pointer.setWhichDocument("EnvelopedSig");
	getOptionalInputs(request);

	return call(requestDocument);

}

}
