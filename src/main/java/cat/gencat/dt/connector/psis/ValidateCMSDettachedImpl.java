/*
 * Builds DSS VerifyRequest documents under the XSS profile for detached CMS signatures and hands
 * them to the inherited call method. validate and validateHash share the same steps: set the log,
 * create the request with the shared xmlOptions, and add the signature as a Base64Signature typed
 * urn:ietf:rfc:3852. They then add the hash as input, run getOptionalInputs and call, and differ
 * only in how the hash is wrapped. validateCustom skips all building and sends the caller's
 * document as it is.
 */
package cat.gencat.dt.connector.psis;

import org.w3.www._2000._09.xmldsig.DigestMethodType;

import schema.core._0._1.dss.tc.names.oasis.Base64DataDocument;
import schema.core._0._1.dss.tc.names.oasis.Base64SignatureDocument;
import schema.core._0._1.dss.tc.names.oasis.DocumentHashDocument;
import schema.core._0._1.dss.tc.names.oasis.DocumentType;
import schema.core._0._1.dss.tc.names.oasis.InputDocumentsDocument;
import schema.core._0._1.dss.tc.names.oasis.SignatureObjectType;
import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public class ValidateCMSDettachedImpl extends ValidatePSIS implements ValidateCMSDettached
{

	public VerifyResponseDocument validate(byte[] hashB64,
			byte[] cms_detached_signature)
	{
		setLog(loggingService.getLog(this.getClass()));
		
		VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
		
		
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
	    request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");       


	    SignatureObjectType signature = request.addNewSignatureObject();
	    Base64SignatureDocument.Base64Signature b64signature = Base64SignatureDocument.Base64Signature.Factory.newInstance();
	    b64signature.setByteArrayValue(cms_detached_signature);
	    // Marks the bytes as a CMS signature, the format defined in RFC 3852.
	    b64signature.setType("urn:ietf:rfc:3852");

	    
	    signature.setBase64Signature(b64signature);

        InputDocumentsDocument.InputDocuments inpDocuments = request.addNewInputDocuments();
        // The hash travels as a dss:DocumentHash, so the service receives only a digest and never
        // the signed content.
        DocumentHashDocument.DocumentHash hashDoc =  inpDocuments.addNewDocumentHash();

        DigestMethodType digestMethod = hashDoc.addNewDigestMethod();
        
        // The digest method is declared as SHA-1, so the hash bytes must be a SHA-1 digest of the
        // signed content for the check to match.
        digestMethod.setAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
        hashDoc.setDigestValue(hashB64); 
        
        
        // getOptionalInputs is applied here and in validateHash but not in validateCustom, so
        // custom requests carry only what the caller put in them.
        getOptionalInputs(request);
        return  call(requestDocument);
	    
	}

	public VerifyResponseDocument validateCustom(
			VerifyRequestDocument requestDocument) 
	{
		setLog(loggingService.getLog(this.getClass()));
		// No profile, optional inputs or other defaults are added; the document goes out exactly
		// as the caller built it.
		return call(requestDocument);
	}

	public VerifyResponseDocument validateHash(byte[] hashB64,
			byte[] cms_detached_signature) 
	{
			
		setLog(loggingService.getLog(this.getClass()));
		
		VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
		
		
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
	    request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");       

	    SignatureObjectType signature = request.addNewSignatureObject();
	    Base64SignatureDocument.Base64Signature b64signature = Base64SignatureDocument.Base64Signature.Factory.newInstance();
	    b64signature.setByteArrayValue(cms_detached_signature);
	    b64signature.setType("urn:ietf:rfc:3852");

	    
	    signature.setBase64Signature(b64signature);

        InputDocumentsDocument.InputDocuments inpDocuments = request.addNewInputDocuments();
        
        // The hash is sent as the Base64Data of a dss:Document
        DocumentType hashDoc =  inpDocuments.addNewDocument();
        
        Base64DataDocument.Base64Data b64 = Base64DataDocument.Base64Data.Factory.newInstance();
        // Unlike validate, no digest algorithm is declared for these bytes.
        b64.setByteArrayValue(hashB64);
        hashDoc.setBase64Data(b64);
        
        getOptionalInputs(request);
        return  call(requestDocument);
	    
	}
	


}
