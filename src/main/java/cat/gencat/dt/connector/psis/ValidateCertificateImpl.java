/*
 * Builds DSS VerifyRequest documents under the XSS profile that carry one X.509 certificate and
 * sends them through the inherited call method. The certificate goes in a ds:X509Data element
 * inside the SignatureObject's Other slot. validateCert uses the inherited getOptionalInputs.
 * validateCertLight writes its own OptionalInputs, asking for processing details, a signed
 * response and twelve named certificate attributes. validateCertCustom forwards a caller-built
 * request unchanged.
 */
package cat.gencat.dt.connector.psis;

import assertion._0._2.saml.tc.names.oasis.AttributeType;

import org.w3.www._2000._09.xmldsig.X509DataDocument;
import org.w3.www._2000._09.xmldsig.X509DataType;

import schema.core._0._1.dss.tc.names.oasis.OptionalInputsDocument;
import schema.core._0._1.dss.tc.names.oasis.SignatureObjectType;
import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

import xss.profiles._0._1.dss.tc.names.oasis.ReturnX509CertificateInfoDocument;

public class ValidateCertificateImpl extends ValidatePSIS implements ValidateCertificate{

	
	
	
	public VerifyResponseDocument validateCert(byte[] certificate) 
	{
		setLog(loggingService.getLog(this.getClass()));
		
		VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
		
		
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
	    request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");       

	    SignatureObjectType signature = request.addNewSignatureObject();

	    X509DataDocument x509doc = X509DataDocument.Factory.newInstance();
	    X509DataType x509data = x509doc.addNewX509Data();
	    
	    // X509Certificate is base64Binary in the schema; XMLBeans encodes the byte array when it
	    // writes the XML, so callers pass the raw certificate bytes and not base64 text.
	    x509data.setX509Certificate(certificate);
	    
	    SignatureObjectType.Other any = signature.addNewOther();
	    any.set(x509doc);
	    signature.setOther(any);
	    
	    // Optional inputs come from the inherited getOptionalInputs here, rather than from the
	    // fixed list that validateCertLight builds.
	    getOptionalInputs(request);
	    
	    return	call(requestDocument);
	}
	


	public VerifyResponseDocument validateCertLight(byte[] certificate) 
	{
		setLog(loggingService.getLog(this.getClass()));
		
		VerifyRequestDocument requestDocument = VerifyRequestDocument.Factory.newInstance(xmlOptions);
		
		
		VerifyRequestDocument.VerifyRequest request = requestDocument.addNewVerifyRequest();
	    request.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");       

	    
	    SignatureObjectType signature = request.addNewSignatureObject();

	    X509DataDocument x509doc = X509DataDocument.Factory.newInstance();
	    X509DataType x509data = x509doc.addNewX509Data();
	    
	    x509data.setX509Certificate(certificate);
	    
	    SignatureObjectType.Other any = signature.addNewOther();
	    any.set(x509doc);
	    signature.setOther(any);
	    
	    // getOptionalInputs is not called in this method; it builds the optional inputs itself.
	    OptionalInputsDocument.OptionalInputs optional = request.addNewOptionalInputs();
	    optional.addNewReturnProcessingDetails();
	    // Asks for the response signature that AbstractResponseObject stores under SignedResponse.
	    optional.addNewReturnSignedResponse();
	    	    
	    // Each designator names one attribute URN, and the names match keys that
	    // AbstractResponseObject getters look up; attributes not listed, such as SerialNumber,
	    // KeyUsages, Title or the professional association fields, are not requested.
	    ReturnX509CertificateInfoDocument.ReturnX509CertificateInfo info = optional.addNewReturnX509CertificateInfo();
	    AttributeType SubjectDNcommonName = info.addNewAttributeDesignator();	    
	    SubjectDNcommonName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:commonName");	    
	    AttributeType givenName = info.addNewAttributeDesignator();	    
	    givenName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:givenName");	    
	    AttributeType surname = info.addNewAttributeDesignator();	    
	    surname.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:surname");
	    AttributeType SubjectEmail = info.addNewAttributeDesignator();	    
	    SubjectEmail.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectEmail");
	    AttributeType IssuerDNcommonName = info.addNewAttributeDesignator();	    
	    IssuerDNcommonName.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:IssuerDistinguishedName:commonName");
	    AttributeType KeyOwnerNIF = info.addNewAttributeDesignator();	    
	    KeyOwnerNIF.setName("urn:catcert:psis:certificateAttributes:KeyOwnerNIF");
	    AttributeType LegalEntityCIF = info.addNewAttributeDesignator();	    
	    LegalEntityCIF.setName("urn:catcert:psis:certificateAttributes:LegalEntityCIF");
	    AttributeType LegalEntityGlobalCIF = info.addNewAttributeDesignator();	    
	    LegalEntityGlobalCIF.setName("urn:catcert:psis:certificateAttributes:LegalEntityGlobalCIF");
	    AttributeType Department = info.addNewAttributeDesignator();	    
	    Department.setName("urn:catcert:psis:certificateAttributes:Department");
	    AttributeType ClassificationLevel = info.addNewAttributeDesignator();	    
	    ClassificationLevel.setName("urn:catcert:psis:certificateAttributes:ClassificationLevel");
	    AttributeType CertificateType = info.addNewAttributeDesignator();	    
	    // CertificateType and CertificatePolicies feed the type predicates and isDNIeAutenticacion
	    // in CertificateResponseObject, so leaving them out would make those checks return false.
	    CertificateType.setName("urn:catcert:psis:certificateAttributes:CertificateType");
	    AttributeType CertificatePolicies = info.addNewAttributeDesignator();	    
	    CertificatePolicies.setName("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies");
	    
	    return	call(requestDocument);
	}

	

	public VerifyResponseDocument validateCertCustom(
			VerifyRequestDocument requestDocument) 
	{
		setLog(loggingService.getLog(this.getClass()));
		// Sent as built, with no XSS profile and no optional inputs added.
		return	call(requestDocument);
	}

	
	

}
