/*
 * Declares six ways to verify an XML signature, each returning the parsed VerifyResponse:
 * enveloped, enveloping, and detached by document hash or by the whole document, the last two with
 * or without an explicit reference.
 */
package cat.gencat.dt.connector.psis;

import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

public interface ValidateXML {

	public VerifyResponseDocument validateEnveloped(String signature) throws Exception;

	public VerifyResponseDocument validateEnveloping(String signature) throws Exception;

	public VerifyResponseDocument validateDetachedHash(String signature, byte[] hash) throws Exception;

	public VerifyResponseDocument validateDetachedHash(String signature, byte[] hash, String reference) throws Exception;
	
	public VerifyResponseDocument validateDetached(String signature, byte[] docb64) throws Exception;

	public VerifyResponseDocument validateDetached(String signature, byte[] docb64, String reference) throws Exception;
	
}
