package pki;

/**
 * Stand-in for the crypto box's EJB remote interface: signs data with the key stored under certID.
 */
public interface Pss {

	byte[] signData(byte[] data, boolean detached, String certID) throws Exception;

	String signDataB64(byte[] data, boolean detached, String certID) throws Exception;
}
