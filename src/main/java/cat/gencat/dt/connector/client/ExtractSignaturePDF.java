package cat.gencat.dt.connector.client;

public interface ExtractSignaturePDF {
	
	/**
	 * Verifica si el document PDF esta signat.
	 *  
	 * @param pdf
	 * @return true quan el document està signat, totes les signatures són vàlides i una cobreix
	 *         tot el document
	 * @throws Exception
	 */
	public boolean extractSignaturePDF(byte[] pdf) throws Exception;
}
