/*
 * Adds a visible signature to the PDF held in a PojoSignaturePDF, using iText's external-signature
 * flow and the injected SignerCajaCriptografica to produce the signature bytes. A stamper in
 * signature mode writes to an in-memory stream, and the appearance and signature dictionary are
 * built from the pojo's fields. preClose then reserves a fixed Contents slot and exposes the byte
 * ranges to sign. Those bytes are signed detached, padded into the slot and written by close, and
 * the finished file is stored back with setThePdfOut. loggingService and signerCajaCriptografica
 * must both be set beforehand, and any exception is logged and rethrown.
 */
package cat.gencat.dt.connector.client;

import cat.gencat.dt.connector.cajakriptografica.SignerCajaCriptografica;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.util.HashMap;

import net.gencat.ctti.canigo.services.logging.Log;
import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.exception.ExceptionUtils;

public class InsertSignaturePDFImpl implements InsertSignaturePDF {

	protected LoggingService loggingService;
	protected Log log;
	protected SignerCajaCriptografica signerCajaCriptografica;

	public SignerCajaCriptografica getSignerCajaCriptografica() {
		return signerCajaCriptografica;
	}

	public void setSignerCajaCriptografica(SignerCajaCriptografica signerCajaCriptografica) {
		this.signerCajaCriptografica = signerCajaCriptografica;
	}

	public LoggingService getLoggingService() {
		return loggingService;
	}

	public void setLoggingService(LoggingService loggingService) {
		this.loggingService = loggingService;
	}

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * Insereix la signatura al PDF.
	 */
	public void insertSignaturePDF(PojoSignaturePDF thePdf) throws Exception {

		setLog(getLoggingService().getLog(this.getClass()));

		try {

			PdfReader reader = new PdfReader(thePdf.getThePdfIn());

			ByteArrayOutputStream fout = new ByteArrayOutputStream();

			// '\0' keeps the source file's PDF version. fout holds the complete signed file only
			// after sap.close.
			PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');

			PdfSignatureAppearance sap = stp.getSignatureAppearance();

			if (this.log.isDebugEnabled()) {
				this.log.debug("creating visible signature ...");
			}

			int page = thePdf.getPage();

			// 0 indica l'ultima pagina
			if (page == 0) {
				// Example: for a 5-page PDF, page 0 becomes 5. Any other value, negative ones
				// included, is passed on unchanged.
				page = reader.getNumberOfPages();
			}

			// The third and fourth values form the upper-right corner, so the pojo defaults give a
			// box from (100,100) to (186,130). A null field name lets iText create and name a new
			// signature field.
			sap.setVisibleSignature(
					new Rectangle(thePdf.getLlx(), thePdf.getLly(), thePdf.getUlx(), thePdf.getUly()), page, null);

			sap.setLayer2Text(thePdf.getLayer2());

			sap.setAcro6Layers(true);

			// Without an image, the default render mode draws only the description text.
			if (thePdf.getImageSignature() != null) {
				sap.setSignatureGraphic(Image.getInstance(thePdf.getImageSignature()));

				sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
			}

			// The signature dictionary is built by hand with the PPKLite filter and a detached
			// PKCS#7 subfilter, matching the detached signing call below.
			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.TYPE, PdfName.SIG);
			dic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
			dic.put(PdfName.SUBFILTER, PdfName.ADBE_PKCS7_DETACHED);
			dic.put(PdfName.M, new PdfDate(thePdf.getDateOfSignature()));

			// Reason and location are written only when non-null; the pojo defaults make both
			// present unless a caller sets them to null.
			if (thePdf.getReason() != null) {
				dic.put(PdfName.REASON, new PdfString(thePdf.getReason()));
				sap.setReason(thePdf.getReason());
			}

			if (thePdf.getLocation() != null) {
				dic.put(PdfName.LOCATION, new PdfString(thePdf.getLocation()));
				sap.setLocation(thePdf.getLocation());
			}

			sap.setCryptoDictionary(dic);

			HashMap exc = new HashMap();
			// Contents is written as a hex string, two characters per byte plus the angle
			// brackets, so 25858 reserved characters hold (25858 - 2) / 2 = 12928 signature bytes,
			// the size of out below.
			int reservedSpace = 25858;
			exc.put(PdfName.CONTENTS, reservedSpace);

			if (this.log.isDebugEnabled()) {
				this.log.debug("preclosing the signature appearance");
			}

			/*
			 * digest provisional per reservar l'espai de la signatura
			 */
			sap.setExternalDigest(new byte[128], new byte[20], null);

			sap.preClose(exc);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The range stream is the whole file except the reserved Contents slot, which is
			// exactly what the detached signature must cover.
			byteArrayOutputStream.write(sap.getRangeStream());

			byte[] signat = signerCajaCriptografica.signDataDettached(byteArrayOutputStream.toByteArray());
			byte[] out = new byte[(reservedSpace - 2) / 2];

			if (this.log.isDebugEnabled()) {
				this.log.debug("Sg Length : " + signat.length + " Out Length : " + out.length);
			}

			// The signature fills the start of out and the rest stays zero padding. A signature
			// longer than 12928 bytes makes arraycopy throw ArrayIndexOutOfBoundsException, which
			// the catch logs and rethrows.
			System.arraycopy(signat, 0, out, 0, signat.length);

			PdfDictionary dic2 = new PdfDictionary();

			dic2.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));
			// close writes dic2 into the reserved slot and finishes fout; every key in dic2 must
			// have been reserved in exc.
			sap.close(dic2);

			if (this.log.isDebugEnabled()) {
				this.log.debug("complete");
			}

			thePdf.setThePdfOut(fout.toByteArray());

		} catch (Exception e) {

			this.log.error(ExceptionUtils.getFullStackTrace(e));
			throw e;

		}

	}

}
