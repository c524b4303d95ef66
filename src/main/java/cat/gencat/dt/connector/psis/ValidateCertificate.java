package cat.gencat.dt.connector.psis;

import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

/**
 * Builds and sends XSS-profile verify requests for a single X.509 certificate.
 */
public interface ValidateCertificate 
{
	/**
	 * Reduced Response. Only a fixed set of certificate attributes is requested.
	 * @param certificate		Certificate to Validate
	 * @return the service response
	 */
	public VerifyResponseDocument validateCertLight(byte[] certificate);

	
	/**
	 * Full Response. 
	 * @param certificate		Certificate to Validate
	 * @return the service response
	 */
	public VerifyResponseDocument validateCert(byte[] certificate);

	/**
	 * Sends the request unchanged; the caller must set profile, signature object and optional
	 * inputs.
	 */
	public VerifyResponseDocument validateCertCustom(VerifyRequestDocument requestDocument);
	
	
}
