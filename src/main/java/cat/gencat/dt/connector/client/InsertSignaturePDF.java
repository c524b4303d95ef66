package cat.gencat.dt.connector.client;

public interface InsertSignaturePDF {
	
	/**
	 * Signa un PDF. Insereix la signatura al PDF.
	 * 
	 * @param pojoSignaturePDF
	 * @throws Exception
	 */
	public void insertSignaturePDF(PojoSignaturePDF pojoSignaturePDF) throws Exception;
}
