/*
 * Checks the signatures embedded in a PDF with the iText reader. Every signature field of the
 * AcroForm is verified, and the method returns true only when all of them verify and at least one
 * covers the whole document. A PDF with no signature fields returns false, because covered starts
 * out false. The log is fetched from loggingService on each call, so that service must be set
 * first, and exceptions from parsing or verifying propagate unchanged.
 */
package cat.gencat.dt.connector.client;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.util.ArrayList;

import net.gencat.ctti.canigo.services.logging.Log;
import net.gencat.ctti.canigo.services.logging.LoggingService;

public class ExtractSignaturePDFImpl implements ExtractSignaturePDF {

	protected LoggingService loggingService;
	protected Log log;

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
	 * Extract Signature PDF.
	 * @throws Exception 
	 */
	public boolean extractSignaturePDF(byte[] pdf) throws Exception {

		setLog(getLoggingService().getLog(this.getClass()));

		PdfReader reader = new PdfReader(pdf);

		AcroFields af = reader.getAcroFields();
		ArrayList names = af.getSignatureNames();
		boolean valid = true;
		boolean covered = false;

		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			PdfPKCS7 pk = af.verifySignature(name);
			// valid is AND-ed, so a single failing signature makes the result false. covered is
			// OR-ed, so one signature spanning the whole file is enough.
			valid &= pk.verify();
			covered |= af.signatureCoversWholeDocument(name);

			if (this.log.isDebugEnabled()) {
				this.log.debug("Signature name: " + name);
				this.log.debug("Signature covers whole document: " + af.signatureCoversWholeDocument(name));
				this.log.debug("Document revision: " + af.getRevision(name) + " of " + af.getTotalRevisions());

				this.log.debug("Subject: " + PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));
				this.log.debug("NIF: " + PdfPKCS7.getSubjectFields(pk.getSigningCertificate()).getField("SN"));
				this.log.debug("IssuerName: " + PdfPKCS7.getIssuerFields(pk.getSigningCertificate()));

				// verify runs a second time here only for the log; false means the signed bytes no
				// longer match the signature.
				this.log.debug("Document modified: " + !pk.verify());
			}
		}

		return valid && covered;
	}

}
