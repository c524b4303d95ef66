package cat.gencat.dt.connector.client;

public interface ExtractSignaturePDF {
	
	/**
	 * Verifica si el document PDF esta signat.
	 *  
	 * @param pdf
	 * @return true quan s'han processat les signatures
	 * @throws Exception
	 */
	public boolean extractSignaturePDF(byte[] pdf) throws Exception;
}
