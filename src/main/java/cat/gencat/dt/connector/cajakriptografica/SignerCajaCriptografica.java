/*
 * Declares four signing calls for raw bytes, each in a Dettached or Attached form, returning
 * either bytes or a string.
 */
package cat.gencat.dt.connector.cajakriptografica;

public interface SignerCajaCriptografica {
	
	public byte[] signDataDettached(byte[] bytesOfData);
	
	public String signDataDettachedB64(byte[] bytesOfData);

	public byte[] signDataAttached(byte[] bytesOfData);
	
	public String signDataAttachedB64(byte[] bytesOfData);
}
