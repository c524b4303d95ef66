/*
 * Carries the input PDF, the signing options and, after signing, the output PDF between a caller
 * and InsertSignaturePDFImpl. With the defaults, the signature is a visible box at
 * (100,100)-(186,130) on the last page, dated when the pojo was created. The defaults also supply
 * placeholder reason and location strings and a fixed layer2 text. A caller normally supplies only
 * thePdfIn and reads thePdfOut once insertSignaturePDF returns.
 */
package cat.gencat.dt.connector.client;

import java.util.Calendar;

public class PojoSignaturePDF {
	// --------------------------------------------------------------
	// Parametres signatura pdf, opcionals, per defecte (visibleSignature)
	// --------------------------------------------------------------
	protected Calendar dateOfSignature = Calendar.getInstance();
	protected boolean visibleSignature = true; // signatura visible
	protected String signatureField;
	protected int certificationLevel;
	/**
	 * A non-null reason or location is written both to the signature dictionary and to the visible
	 * appearance; setting it to null leaves it out of both.
	 */
	protected String reason = "reason";
	protected String location = "location";
	/**
	 * Drawn inside the visible signature box through setLayer2Text.
	 */
	protected String layer2 = "Signat electrònicament pel departament de treball";
	/**
	 * When non-null, the image is drawn next to the description text; when null, only the text
	 * appears.
	 */
	protected byte[] imageSignature;

	// --------------------------------------------------------------
	// Parametres signatura pdf, obligatorios
	// --------------------------------------------------------------
	protected byte[] thePdfIn;
	/**
	 * Set by InsertSignaturePDFImpl to the signed file; it stays null until a signing call
	 * succeeds.
	 */
	protected byte[] thePdfOut;

	// --------------------------------------------------------------
	// Parametres signatura visible pdf, opcionals, per defecte (visibleSignature)
	// --------------------------------------------------------------
	protected float llx = 100.0f;
	protected float lly = 100.0f;
	/**
	 * ulx and uly are passed as the upper-right corner, so with llx and lly the default box is 186
	 * - 100 = 86 points wide and 130 - 100 = 30 points high.
	 */
	protected float ulx = 186.0f;
	protected float uly = 130.0f;
	/**
	 * Pages count from 1.
	 */
	protected int page = 0; // <0> l'ultima pagina

	public Calendar getDateOfSignature() {
		return dateOfSignature;
	}

	/**
	 * The default is the moment the pojo was constructed, not the moment signing runs; this value
	 * becomes the signature dictionary's M entry.
	 */
	public void setDateOfSignature(Calendar dateOfSignature) {
		this.dateOfSignature = dateOfSignature;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLayer2() {
		return layer2;
	}

	public void setLayer2(String layer2) {
		this.layer2 = layer2;
	}

	public byte[] getThePdfIn() {
		return thePdfIn;
	}

	public void setThePdfIn(byte[] thePdfIn) {
		this.thePdfIn = thePdfIn;
	}

	public byte[] getThePdfOut() {
		return thePdfOut;
	}

	public void setThePdfOut(byte[] thePdfOut) {
		this.thePdfOut = thePdfOut;
	}

	public boolean isVisibleSignature() {
		return visibleSignature;
	}

	public void setVisibleSignature(boolean visibleSignature) {
		this.visibleSignature = visibleSignature;
	}

	public String getSignatureField() {
		return signatureField;
	}

	public void setSignatureField(String signatureField) {
		this.signatureField = signatureField;
	}

	public int getCertificationLevel() {
		return certificationLevel;
	}

	public void setCertificationLevel(int certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

	public float getLlx() {
		return llx;
	}

	public void setLlx(float llx) {
		this.llx = llx;
	}

	public float getLly() {
		return lly;
	}

	public void setLly(float lly) {
		this.lly = lly;
	}

	public float getUlx() {
		return ulx;
	}

	public void setUlx(float ulx) {
		this.ulx = ulx;
	}

	public float getUly() {
		return uly;
	}

	public void setUly(float uly) {
		this.uly = uly;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public byte[] getImageSignature() {
		return imageSignature;
	}

	public void setImageSignature(byte[] imageSignature) {
		this.imageSignature = imageSignature;
	}

}
