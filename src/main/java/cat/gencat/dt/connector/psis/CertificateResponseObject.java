/*
 * Interprets a certificate verification response. isValid, isExpired and isRevoked add ResultMinor
 * substring checks on top of the base Success check. A family of predicates classifies the
 * certificate by its CertificateType attribute. Each type predicate first calls the overridden
 * isValid, so an expired or revoked certificate is never classified, then compares the normalised
 * attribute with fixed upper-case labels. normalizar trims, upper-cases and strips accents, so
 * spellings with or without accents match the constants.
 */
package cat.gencat.dt.connector.psis;

import org.apache.commons.lang.StringUtils;

import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public class CertificateResponseObject extends AbstractResponseObject {
	
	
	/**
	 * Matched as a substring of ResultMinor; isValid puts a ':' in front of it.
	 */
	public static String PSIS$MINOR$VALID = "valid:certificate:Definitive";
	public static String PSIS$MINOR$Expired = "Expired";
	public static String PSIS$MINOR$Revoked = "Revoked";
	
	
	/**
	 * Labels are stored already normalised (upper case, no accents) because the predicates compare
	 * them with equals against the normalised attribute; most corporate types have two spelling
	 * variants.
	 */
	public static String PSIS$CERTIFICATETYPE$PersonaJuridica = "PERSONA JURIDICA";
	public static String PSIS$CERTIFICATETYPE$PersonaFisica = "PERSONA FISICA";
	public static String PSIS$CERTIFICATETYPE$CoorporatiuPersonaFisica = "CORPORATIU DE PERSONA FISICA";
	public static String PSIS$CERTIFICATETYPE$CoorporativoPersonaFisica = "CORPORATIVO DE PERSONA FISICA";
	public static String PSIS$CERTIFICATETYPE$CoorporatiuPersonaJuridica = "CORPORATIU DE PERSONA JURIDICA";
	public static String PSIS$CERTIFICATETYPE$CoorporativoPersonaJuridica = "CORPORATIVO DE PERSONA JURIDICA";
	public static String PSIS$CERTIFICATETYPE$CoorporativoPersonaFisicaoJuridica = "CORPORATIVO DE PERSONA FISICA O JURIDICA";
	public static String PSIS$CERTIFICATETYPE$CoorporatiuPersonaFisicaoJuridica = "CORPORATIU DE PERSONA FISICA O JURIDICA";
	public static String PSIS$CERTIFICATETYPE$CertificatDispositiu = "CERTIFICAT DE DISPOSITIU";
	public static String PSIS$CERTIFICATETYPE$PersonaFisicaRepresentant = "PERSONA FISICA REPRESENTANT";
	public static String PSIS$CERTIFICATETYPE$PersonaFisicaRepresentante = "PERSONA FISICA REPRESENTANTE";
	
	/**
	 * isDNIeAutenticacion compares this with equals against the whole CertificatePolicies value.
	 */
	public static String OID$DNIE$AUTENTICACION	= "2.16.724.1.2.2.2.4";//Política de certificados del Documento Nacional de Identidad electrónico

	
	
    public CertificateResponseObject(VerifyResponseDocument.VerifyResponse resp){
		super(resp);
	}
 
    public boolean isValid(){
		if (!super.isValid()) return false;
		// The leading ':' keeps "invalid:certificate:Definitive" from matching.
		if (!StringUtils.contains(getResultMinor(),":" + PSIS$MINOR$VALID)) return false;
		return true;
	}
    
    /**
     * Requires a Success ResultMajor but not the valid minor code, so it can return true while
     * isValid returns false; isRevoked works the same way.
     */
    public boolean isExpired(){
		if (!super.isValid()) return false;
		if (!StringUtils.contains(getResultMinor(),PSIS$MINOR$Expired)) return false;
		return true;
	}
	
    public boolean isRevoked(){
		if (!super.isValid()) return false;
		if (!StringUtils.contains(getResultMinor(),PSIS$MINOR$Revoked)) return false;
		return true;
	}

  
    
    /**
     * Groups legal-entity types: plain PJ, the corporate PJ variants, and the representative types
     * accepted by isPFR; an empty or missing CertificateType gives false.
     */
    public boolean isPersonaJuridica(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (isPJ()||isCPJ()||isPFR()) return true;
			else return false; // No es cap de les anteriors
		}		
		else return false;
	}

    /**
     * Example: a CertificateType of " Persona Jurídica " normalises to PERSONA JURIDICA and
     * returns true.
     */
    public boolean isPJ(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$PersonaJuridica)) return true;
			else return false;
		}		
		else return false;
	}
	
    /**
     * Groups natural-person types: plain PF, corporate PF and the corporate "fisica o juridica"
     * type, so a CORPORATIU DE PERSONA FISICA O JURIDICA certificate counts as a natural person
     * here but not in isPersonaJuridica.
     */
    public boolean isPersonaFisica(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (isPF()||isCPF()||isCPFoJ()) return true;
			else return false; // No es cap de les anteriors
		}		
		else return false;
	}

    public boolean isPF(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$PersonaFisica)) return true;
			else return false;
		}		
		else return false;
	}
    
    
    public boolean isPFR(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$PersonaFisicaRepresentant)||
			   (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$PersonaFisicaRepresentante))) // Inclou PSIS$CERTIFICATETYPE$PersonaFisicaRepresentante
					return true;
			else return false;
		}		
		else return false;
	}

    /**
     * Device certificates belong to neither group predicate, so they report false from both
     * isPersonaFisica and isPersonaJuridica.
     */
    public boolean isCD(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CertificatDispositiu)) return true;
			else return false;
		}		
		else return false;
	}
    
    public boolean isCPF(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CoorporativoPersonaFisica)||
			   (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CoorporatiuPersonaFisica)))
					return true;
			else return false;
		}		
		else return false;
	}
    
    public boolean isCPJ(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CoorporativoPersonaJuridica)||
			   (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CoorporatiuPersonaJuridica)))
					return true;
			else return false;
		}		
		else return false;
	}
    
    public boolean isCPFoJ(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificateType()))
		{
			if (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CoorporativoPersonaFisicaoJuridica)||
			   (normalizar(getCertificateType()).equals(PSIS$CERTIFICATETYPE$CoorporatiuPersonaFisicaoJuridica)))
					return true;
			else return false;
		}		
		else return false;
	}
    
    /**
     * Exact, case-sensitive match on the whole policies value; a value that holds other text
     * alongside the OID returns false.
     */
    public boolean isDNIeAutenticacion(){
		if (!isValid()) return false;
		if (StringUtils.isNotEmpty(getCertificatePolicies()))
		{
			if (getCertificatePolicies().equals(OID$DNIE$AUTENTICACION)) return true;
			else return false;
		}		
		else return false;
	}
    
    /**
     * Every caller checks isNotEmpty before calling, which matters because a null input fails at
     * toUpperCase.
     */
    public static String normalizar(String texto)
    {
    	return normalizarTranslate(texto);
    }
       
    
    // Trims, uppercases and replaces accented letters with their plain forms
    public static  String normalizarTranslate(String texto)
    {
    	// Upper-casing comes before the replacement, so lower-case accented letters such as é
    	// become É and are caught by the table.
    	String textoUpper = StringUtils.trim(texto).toUpperCase();
    	String aRemplazarABC = "ÇÁÀÄÉÈËÍÌÏÓÒÖÚÙÜ";
    	String porRemplazar  = "CAAAEEEIIIOOOUUU";
    	
    	// Each character of the first string is replaced by the character at the same index in the
    	// second; both strings hold 16 characters, so the indexes line up.
    	for(int i=0; i<aRemplazarABC.length();i++)
    	{
    		textoUpper=textoUpper.replace(aRemplazarABC.charAt(i), porRemplazar.charAt(i));
    	}
    	return textoUpper;
    }

}
