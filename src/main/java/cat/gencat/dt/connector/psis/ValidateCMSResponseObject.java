/*
 * Reads a CMS signature verification response and counts it valid only when ResultMajor contains
 * Success and ResultMinor contains valid:signature:onAllDocuments.
 */
package cat.gencat.dt.connector.psis;

import org.apache.commons.lang.StringUtils;

import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public class ValidateCMSResponseObject extends AbstractResponseObject{
	
	public static String PSIS$MINOR$VALID = "valid:signature:onAllDocuments";
	
	
	public ValidateCMSResponseObject(VerifyResponseDocument.VerifyResponse resp){
		super(resp);
	}
 
    public boolean isValid(){
		if (!super.isValid()) return false;
		if (!StringUtils.contains(getResultMinor(),PSIS$MINOR$VALID)) return false;
		return true;
	}



}
