/*
 * Contract for verifying a detached CMS signature against a hash, given either as raw bytes in two
 * request layouts or as a caller-built DSS VerifyRequest.
 */
package cat.gencat.dt.connector.psis;

import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public interface ValidateCMSDettached 
{	
	public VerifyResponseDocument validate(byte[] hashB64, byte[]cms_detached_signature);
	
	public VerifyResponseDocument validateHash(byte[] hashB64, byte[]cms_detached_signature);
	
	public VerifyResponseDocument validateCustom(VerifyRequestDocument requestDocument);
	
}
