/*
 * Runs one connector job, chosen by the first argument: it signs data as CMS, signs a PDF, checks
 * a signed PDF, or sends a certificate, CMS or XML signature to the validation service and prints
 * what the response object reports. Each branch builds its connector through a helper: signer for
 * the crypto box, and configure plus timed for validators. Inputs come through read and outputs go
 * through write. Validator answers pass through answer, which turns a null document into an
 * exception, and then through print for the fields common to AbstractResponseObject. Logging is
 * set through system properties before any branch runs.
 */
package cat.gencat.dt.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import cat.gencat.dt.connector.cajakriptografica.SignerCajaCriptograficaImpl;
import cat.gencat.dt.connector.client.ExtractSignaturePDFImpl;
import cat.gencat.dt.connector.client.InsertSignaturePDFImpl;
import cat.gencat.dt.connector.client.PojoSignaturePDF;
import cat.gencat.dt.connector.psis.AbstractResponseObject;
import cat.gencat.dt.connector.psis.CertificateResponseObject;
import cat.gencat.dt.connector.psis.ValidateCMSDettached;
import cat.gencat.dt.connector.psis.ValidateCMSDettachedImpl;
import cat.gencat.dt.connector.psis.ValidateCMSResponseObject;
import cat.gencat.dt.connector.psis.ValidateCertificate;
import cat.gencat.dt.connector.psis.ValidateCertificateImpl;
import cat.gencat.dt.connector.psis.ValidatePSIS;
import cat.gencat.dt.connector.psis.ValidateXML;
import cat.gencat.dt.connector.psis.ValidateXMLImpl;
import cat.gencat.dt.connector.psis.ValidateXMLResponseObject;
import cat.gencat.dt.connector.utils.UtilsDateDT;
import cat.gencat.dt.interceptor.time.DTTimeInterceptor;
import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.springframework.aop.framework.ProxyFactory;

import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

/**
 * Wires the connectors as a caller would and runs one job per command on files the user names.
 * Settings are system properties: keystore, pki.keystore.password, certID, urlPSIS.
 */
public class Example {

	/**
	 * One logging service, shared by every connector and by the time interceptor built here.
	 */
	static final LoggingService LOGGING = new LoggingService();

	public static void main(String[] args) throws Exception {
		// Falls back to commons-logging's SimpleLog only when no Log implementation was chosen on
		// the command line.
		if (System.getProperty("org.apache.commons.logging.Log") == null) {
			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		}
		// Turns on debug output for the log named logTime, the name timed gives the interceptor,
		// so the time of each validator call is printed.
		System.setProperty("org.apache.commons.logging.simplelog.log.logTime", "debug");
		// A keystore password given with -D wins; otherwise a fixed one is set.
		if (System.getProperty("pki.keystore.password") == null) {
			System.setProperty("pki.keystore.password", "changeit");
		}
		// With no arguments the command is empty, which reaches the usage message in default.
		String command = args.length > 0 ? args[0] : "";
		switch (command) {
		case "sign":
			// sign detached|attached bytes|b64 <in> <out>
			SignerCajaCriptograficaImpl signer = signer();
			byte[] data = read(args[3]);
			// Any mode other than detached signs attached, and any encoding other than b64 writes
			// raw bytes.
			boolean detached = "detached".equals(args[1]);
			// The B64 methods return Base64 text, which bytes turns into ASCII bytes before
			// writing; for example, sign detached b64 in.txt out.b64 calls signDataDettachedB64.
			byte[] signature = "b64".equals(args[2])
					? bytes(detached ? signer.signDataDettachedB64(data) : signer.signDataAttachedB64(data))
					: detached ? signer.signDataDettached(data) : signer.signDataAttached(data);
			// The signer is destroyed once the signature is in hand, before the file is written.
			signer.destroy();
			write(args[4], signature);
			break;
		case "sign-pdf":
			// sign-pdf <in.pdf> <out.pdf> [image]
			InsertSignaturePDFImpl insert = new InsertSignaturePDFImpl();
			insert.setLoggingService(LOGGING);
			// The PDF connector gets its own initialized signer from signer().
			insert.setSignerCajaCriptografica(signer());
			PojoSignaturePDF pdf = new PojoSignaturePDF();
			pdf.setThePdfIn(read(args[1]));
			// Without a fourth argument the image is null.
			pdf.setImageSignature(args.length > 3 ? read(args[3]) : null);
			insert.insertSignaturePDF(pdf);
			// insertSignaturePDF puts the output PDF into the same pojo it read the input from.
			write(args[2], pdf.getThePdfOut());
			break;
		case "check-pdf":
			// check-pdf <in.pdf>
			System.setProperty("org.apache.commons.logging.simplelog.log." + ExtractSignaturePDFImpl.class.getName(), "debug");
			ExtractSignaturePDFImpl extract = new ExtractSignaturePDFImpl();
			extract.setLoggingService(LOGGING);
			// The tests expect true for an untouched signed PDF and false for an unsigned one or
			// for one changed after signing.
			System.out.println("Signed and unmodified: " + extract.extractSignaturePDF(read(args[1])));
			break;
		case "validate-cert":
			// validate-cert <certificate> [light] [axis]
			ValidateCertificate certificates = timed(configure(
					has(args, "axis") ? new ValidateCertificateImpl() {
						public VerifyResponseDocument call(VerifyRequestDocument request) {
							return callAxis(request);
						}
					} : new ValidateCertificateImpl()), ValidateCertificate.class);
			byte[] certificate = read(args[1]);
			// has scans every argument, so light and axis may follow the certificate path in
			// either order, as in validate-cert cert.der axis light.
			CertificateResponseObject cert = new CertificateResponseObject(answer(has(args, "light")
					? certificates.validateCertLight(certificate) : certificates.validateCert(certificate)));
			print(cert);
			System.out.println("Valid: " + cert.isValid() + ", expired: " + cert.isExpired() + ", revoked: " + cert.isRevoked());
			System.out.println("Persona fisica: " + cert.isPersonaFisica() + ", persona juridica: " + cert.isPersonaJuridica()
					+ ", DNIe: " + cert.isDNIeAutenticacion());
			break;
		case "validate-cms":
			// validate-cms <signature> <data> [validateHash]
			ValidateCMSDettached cms = timed(configure(new ValidateCMSDettachedImpl()), ValidateCMSDettached.class);
			byte[] content = read(args[2]);
			// validateHash takes the raw content, while validate takes its SHA-1 digest; the
			// signature file is args[1] in both and is read only in the chosen branch.
			ValidateCMSResponseObject cmsResponse = new ValidateCMSResponseObject(answer(has(args, "validateHash")
					? cms.validateHash(content, read(args[1]))
					: cms.validate(MessageDigest.getInstance("SHA-1").digest(content), read(args[1]))));
			print(cmsResponse);
			System.out.println("Valid: " + cmsResponse.isValid());
			break;
		case "validate-xml":
			// validate-xml enveloped|enveloping|detached|detached-hash <signature> [document] [reference]
			ValidateXML xml = timed(configure(new ValidateXMLImpl()), ValidateXML.class);
			String signatureText = new String(read(args[2]), "UTF-8");
			// The reference URI defaults to the one ValidateXMLImpl declares; a fifth argument
			// replaces it for the detached forms.
			String reference = args.length > 4 ? args[4] : ValidateXMLImpl.reference;
			// Any mode other than the first three falls through to detached-hash, which sends the
			// SHA-1 of the document instead of its bytes; enveloped and enveloping need no
			// document argument.
			VerifyResponseDocument response = "enveloped".equals(args[1]) ? xml.validateEnveloped(signatureText)
					: "enveloping".equals(args[1]) ? xml.validateEnveloping(signatureText)
					: "detached".equals(args[1]) ? xml.validateDetached(signatureText, read(args[3]), reference)
					: xml.validateDetachedHash(signatureText, MessageDigest.getInstance("SHA-1").digest(read(args[3])), reference);
			ValidateXMLResponseObject xmlResponse = new ValidateXMLResponseObject(answer(response));
			print(xmlResponse);
			System.out.println("Valid: " + xmlResponse.isValid() + ", XAdES-T: " + xmlResponse.isSignatureXadesT()
					+ ", XAdES-C: " + xmlResponse.isSignatureXadesC());
			// The two times arrive in different text forms, so each has its own converter: the
			// creation time comes as date text with a zone name, and the validation time as UTC
			// text ending in Z.
			System.out.println("Creation time (local): " + UtilsDateDT.convertTimeToLocalTime(xmlResponse.getSignatureCreationTime()));
			System.out.println("Validation time (local): " + UtilsDateDT.convertUTCTimeToLocalTime(xmlResponse.getValidationTime()));
			break;
		default:
			System.err.println("Commands: sign detached|attached bytes|b64 IN OUT | sign-pdf IN OUT [IMAGE] | check-pdf IN"
					+ " | validate-cert CERT [light] [axis] | validate-cms SIGNATURE DATA [validateHash]"
					+ " | validate-xml enveloped|enveloping|detached|detached-hash SIGNATURE [DOCUMENT] [REFERENCE]");
			// Exit status 2 marks a usage error; no connector has been built at this point.
			System.exit(2);
		}
	}

	/**
	 * Builds a signer on the keystore named by the keystore property; initialize runs after every
	 * setter.
	 */
	static SignerCajaCriptograficaImpl signer() {
		SignerCajaCriptograficaImpl signer = new SignerCajaCriptograficaImpl();
		signer.setLoggingService(LOGGING);
		signer.setUrl(System.getProperty("keystore", "stubs/keystore/test.p12"));
		signer.setContextFactory("pki.PssContextFactory");
		signer.setNameEJB("pki/PssHome");
		// The certificate alias defaults to signer, which the test keystore holds.
		signer.setCertID(System.getProperty("certID", "signer"));
		signer.initialize();
		return signer;
	}

	/**
	 * Gives any ValidatePSIS the shared log and the service URL, which defaults to a local
	 * endpoint, and returns the validator with its own type so it can go straight to timed.
	 */
	static <T extends ValidatePSIS> T configure(T validator) {
		validator.setLoggingService(LOGGING);
		validator.setUrlPSIS(System.getProperty("urlPSIS", "http://localhost:8080/dss"));
		return validator;
	}

	/** Puts the time interceptor around a validator, through a Spring AOP proxy of its interface. */
	static <T> T timed(Object target, Class<T> type) {
		DTTimeInterceptor interceptor = new DTTimeInterceptor();
		interceptor.setLoggingService(LOGGING);
		// The tests show one debug line per call on this log, naming the interface, the method and
		// a number.
		interceptor.setLogTime("logTime");
		// A ProxyFactory built on the target proxies the interfaces the target implements, so type
		// must be one of them; a cast to an implementation class fails with ClassCastException.
		ProxyFactory factory = new ProxyFactory(target);
		factory.addAdvice(interceptor);
		return type.cast(factory.getProxy());
	}

	/**
	 * Validators return null when nothing answers at the URL; this fails at once and names the
	 * URL, instead of a NullPointerException later.
	 */
	static VerifyResponseDocument.VerifyResponse answer(VerifyResponseDocument response) {
		if (response == null) {
			throw new IllegalStateException("No answer from " + System.getProperty("urlPSIS", "the service") + ": see the log");
		}
		return response.getVerifyResponse();
	}

	/**
	 * Missing fields print as null through string concatenation, as the serial number of an
	 * expired certificate does after a light validation.
	 */
	static void print(AbstractResponseObject response) {
		System.out.println("ResultMajor: " + response.getResultMajor());
		System.out.println("ResultMinor: " + response.getResultMinor());
		System.out.println("Subject: " + response.getSubjectDNcommonName() + " (" + response.getGivenName() + " / "
				+ response.getSurname() + "), NIF " + response.getKeyOwnerNIF() + ", " + response.getOrganizationName()
				+ ", type " + response.getCertificateType() + ", email " + response.getSubjectEmail());
		System.out.println("Issuer: " + response.getIssuerDNcommonName() + ", serial " + response.getSerialNumber()
				+ ", key usages " + response.getKeyUsages() + ", policy " + response.getCertificatePolicies());
	}

	/**
	 * Matches whole arguments exactly and case-sensitively, at any position.
	 */
	static boolean has(String[] args, String option) {
		return java.util.Arrays.asList(args).contains(option);
	}

	static byte[] read(String file) throws Exception {
		return Files.readAllBytes(Paths.get(file));
	}

	/**
	 * Creates the file or overwrites it.
	 */
	static void write(String file, byte[] content) throws Exception {
		Files.write(Paths.get(file), content);
		System.out.println("Wrote " + content.length + " bytes to " + file);
	}

	/**
	 * Base64 text is plain ASCII, so this encoding keeps each character as one byte.
	 */
	static byte[] bytes(String text) throws Exception {
		return text.getBytes("US-ASCII");
	}
}
