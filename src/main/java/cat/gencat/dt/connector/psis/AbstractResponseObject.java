/*
 * Flattens a DSS VerifyResponse into a map of strings that typed getters read back. The
 * constructor stores the response XML, its ResultMajor and ResultMinor codes, and the response
 * signature XML when present. It also stores one entry for each returned certificate attribute,
 * keyed by the attribute's URN. Subclasses narrow isValid with their own ResultMinor checks. Every
 * getter is a plain map lookup and returns null when its key was never stored.
 */
package cat.gencat.dt.connector.psis;

import assertion._0._2.saml.tc.names.oasis.AttributeType;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public abstract class AbstractResponseObject
{
	
	/**
	 * Returns the raw response XML that the response-taking constructor stored under the "String"
	 * key.
	 */
	public String toString(){
		return this.att.get("String");
	}
	
	/**
	 * isValid looks for this text as a substring of ResultMajor; the field is public and not
	 * final, so assigning it changes the check for every subclass.
	 */
	public static String PSIS$MAJOR$OK = "Success";
	
	/**
	 * Shared store for all getters; keys are either the fixed labels String, ResultMajor,
	 * ResultMinor and SignedResponse or certificate attribute URNs.
	 */
	protected  HashMap<String,String> att;
	public AbstractResponseObject(){
		
	}
	
	public AbstractResponseObject(VerifyResponseDocument.VerifyResponse resp)
	{
		att = new HashMap<String,String>();
		
		if(resp!=null)
		{
			att.put("String", resp.xmlText());
		}
		
		
		att.put("ResultMajor", resp.getResult().getResultMajor());
		
		att.put("ResultMinor", resp.getResult().getResultMinor());
		
		if(resp.getOptionalOutputs().getResponseSignature() != null)
			att.put("SignedResponse", resp.getOptionalOutputs().getResponseSignature().xmlText());
		
		// Attributes are read only when the service returned X509CertificateInfo; otherwise every
		// certificate getter returns null.
		if(resp.getOptionalOutputs().getX509CertificateInfo()!= null){	
			AttributeType[] attributes = resp.getOptionalOutputs().getX509CertificateInfo().getAttributeArray();
			
			for (int i = 0; i < attributes.length; i++) {
				// A repeated attribute name overwrites the earlier entry, because the map holds
				// one value per key.
				String att_id 	= attributes[i].getName();
				String att_val 	;
				try 
				{
					// Only the text of the first child node of the first AttributeValue is kept,
					// so further values of a multi-valued attribute are dropped.
					att_val = attributes[i].getAttributeValueArray()[0].getDomNode().getFirstChild().getNodeValue();
					att.put(att_id, att_val );
				} catch (Exception e) {
					att.put(att_id, "" );
				}
				
			}
		}
	}
	
	public boolean isValid(){
		// StringUtils.contains returns false for a null ResultMajor, so a missing code counts as
		// invalid; the match is by substring, so a URN ending in Success passes.
		if (!StringUtils.contains(getResultMajor(),PSIS$MAJOR$OK)) return false;
		return true;
	}

	public String getResultMajor(){
		return att.get("ResultMajor");
	}
	
	public String getResultMinor(){
		return att.get("ResultMinor");
	}
	
	/**
	 * Each getter from here down returns the first value of the certificate attribute with this
	 * URN, or null if the response did not include it.
	 */
	public String getSerialNumber(){
		return  att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SerialNumber");
	}
	
	public String getKeyUsages(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:KeyUsages");
	}
	
	public String getOrganizationName(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:organizationName");
	}
	public String getSubjectDNcommonName(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:commonName");
	}
	
	public String getGivenName(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:givenName");
	}
	
	public String getSurname(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:surname");
	}
	
	public String getSubjectEmail(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectEmail");
	}
	
	public String getCertificatePolicies(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies");
	}
	
	public String getIssuerDNcommonName(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:IssuerDistinguishedName:commonName");
	}
	
	public String getKeyOwnerNIF(){
		return att.get("urn:catcert:psis:certificateAttributes:KeyOwnerNIF");
	}
	
	public String getLegalEntityCIF(){
		return att.get("urn:catcert:psis:certificateAttributes:LegalEntityCIF");
	}
	
	public String getLegalEntityGlobalCIF(){
		return att.get("urn:catcert:psis:certificateAttributes:LegalEntityGlobalCIF");
	}
	
	public String getTitle(){
		return att.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:title");
	}
	
	public String getCarrec(){
		return att.get("urn:catcert:psis:certificateAttributes:Title");
	}

	public String getDepartment(){
		return att.get("urn:catcert:psis:certificateAttributes:Department");
	}
	
	public String getProfessionalAssociationName(){
		return att.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationName");
	}
	
	public String getProfessionalAssociationInitials(){
		return att.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationInitials");
	}
	
	public String getProfessionalAssociationNumber(){
		return att.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationNumber");
	}
	
	public String getProfessionalAssociationZone(){
		return att.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationZone");
	}
	
	public String getProfessionalAssociationEmployeeNumber(){
		return att.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationEmployeeNumber");
	}

	public String getClassificationLevel(){
		return att.get("urn:catcert:psis:certificateAttributes:ClassificationLevel");
	}
	
	public String getCertificateType(){
		return att.get("urn:catcert:psis:certificateAttributes:CertificateType");
	}

	/**
	 * XML text of the ResponseSignature optional output, or null when the service sent none.
	 */
	public String getSignedResponse()
	{
		return att.get("SignedResponse");
	}

}
