/*
 * Signs a generated two-page PDF with the crypto-box signer and checks the result with iText and
 * with ExtractSignaturePDFImpl. The signature must verify and must sit on the last page with its
 * reason set. The extractor must answer true only for the untouched signed file, and false for an
 * unsigned PDF, for an incremental update appended after signing and for a flipped bit. Signing
 * with an unknown alias and reading non-PDF bytes must throw.
 */
package cat.gencat.dt.connector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import cat.gencat.dt.connector.cajakriptografica.SignerCajaCriptograficaImplTest;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.junit.Test;

public class SignaturePDFTest {

	static byte[] pdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Resolucio"));
		document.newPage();
		document.add(new Paragraph("Annex"));
		document.close();
		return out.toByteArray();
	}

	/**
	 * Expects exactly one signature and returns true when its digest no longer verifies.
	 */
	static boolean modified(byte[] pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		assertEquals(1, fields.getSignatureNames().size());
		return !fields.verifySignature((String) fields.getSignatureNames().get(0)).verify();
	}

	static byte[] sign(String certID) throws Exception {
		InsertSignaturePDFImpl insert = new InsertSignaturePDFImpl();
		insert.setLoggingService(new LoggingService());
		insert.setSignerCajaCriptografica(SignerCajaCriptograficaImplTest.signer(certID));
		PojoSignaturePDF job = new PojoSignaturePDF();
		job.setThePdfIn(pdf());
		insert.insertSignaturePDF(job);
		return job.getThePdfOut();
	}

	@Test
	public void signedPdfVerifiesUntilChangedAndIsReadBack() throws Exception {
		byte[] signed = sign("signer");

		assertFalse(modified(signed));
		AcroFields fields = new PdfReader(signed).getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		// The first field position is the page number, so the signature is placed on page 2 of the
		// two.
		assertEquals(2, fields.getFieldPositions(name)[0], 0);
		assertEquals("reason", fields.verifySignature(name).getReason());

		ExtractSignaturePDFImpl extract = new ExtractSignaturePDFImpl();
		extract.setLoggingService(new LoggingService());
		assertTrue(extract.extractSignaturePDF(signed));
		assertFalse(extract.extractSignaturePDF(pdf()));
		ByteArrayOutputStream appended = new ByteArrayOutputStream();
		// Append mode adds an incremental update after the signed bytes; the extractor must still
		// refuse the result.
		PdfStamper stamper = new PdfStamper(new PdfReader(signed), appended, '\0', true);
		stamper.getOverContent(1).rectangle(10, 10, 50, 50);
		stamper.close();
		assertFalse(extract.extractSignaturePDF(appended.toByteArray()));

		// Flipping one bit near the start of the file changes bytes that the signature covers.
		signed[12] ^= 1;
		assertTrue(modified(signed));
		assertFalse(extract.extractSignaturePDF(signed));
	}

	@Test(expected = RuntimeException.class)
	public void failedSigningIsThrown() throws Exception {
		sign("nobody");
	}

	@Test(expected = Exception.class)
	public void extractingFromNoPdfThrows() throws Exception {
		ExtractSignaturePDFImpl extract = new ExtractSignaturePDFImpl();
		extract.setLoggingService(new LoggingService());
		// Bytes that are not a PDF make the extractor throw instead of returning false.
		extract.extractSignaturePDF("no PDF".getBytes());
	}
}
