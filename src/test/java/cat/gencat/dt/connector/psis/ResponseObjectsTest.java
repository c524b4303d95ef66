/*
 * Builds DSS verify responses from XML strings, each with a chosen major and minor result and
 * optional outputs, and checks what the certificate, CMS and XML response objects derive from
 * them. response makes the envelope, attribute adds one certificate attribute, and certificate
 * combines both for a status and a certificate type. The cases show that validity needs both the
 * Success major and a valid minor. Person-type flags are read only from a valid certificate, after
 * the type text is normalized. XAdES forms, times and the signed response are read from the
 * optional outputs.
 */
package cat.gencat.dt.connector.psis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;

/** The validation rules read from service responses parsed from XML text. */
public class ResponseObjectsTest {

	static final String SUCCESS = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
	/**
	 * The certificate status word is appended to this prefix, as in the Definitive, Expired and
	 * Revoked cases.
	 */
	static final String CERT = "urn:oasis:names:tc:dss:1.0:profiles:XSS:resultminor:valid:certificate:";
	static final String SIGNATURE_VALID = "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:onAllDocuments";
	static final String SIGNATURE_INVALID = "urn:oasis:names:tc:dss:1.0:resultminor:invalid:IncorrectSignature";

	/**
	 * The three prefixes are declared on the root so that the outputs passed in can use xss and
	 * saml elements; parsing goes through the XMLBeans factory of the generated type.
	 */
	static VerifyResponseDocument.VerifyResponse response(String major, String minor, String outputs) throws Exception {
		return VerifyResponseDocument.Factory.parse("<dss:VerifyResponse xmlns:dss='urn:oasis:names:tc:dss:1.0:core:schema'"
				+ " xmlns:xss='urn:oasis:names:tc:dss:1.0:profiles:XSS' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'>"
				+ "<dss:Result><dss:ResultMajor>" + major + "</dss:ResultMajor><dss:ResultMinor>" + minor
				+ "</dss:ResultMinor></dss:Result><dss:OptionalOutputs>" + outputs + "</dss:OptionalOutputs></dss:VerifyResponse>")
				.getVerifyResponse();
	}

	static String attribute(String name, String value) {
		return "<xss:X509CertificateInfo><saml:Attribute Name='" + name + "'><saml:AttributeValue>" + value
				+ "</saml:AttributeValue></saml:Attribute></xss:X509CertificateInfo>";
	}

	/**
	 * Wraps one CertificateType attribute in a Success response whose minor ends with the given
	 * status.
	 */
	static CertificateResponseObject certificate(String status, String type) throws Exception {
		return new CertificateResponseObject(response(SUCCESS, CERT + status,
				attribute("urn:catcert:psis:certificateAttributes:CertificateType", type)));
	}

	@Test
	public void certificateStatusNeedsSuccessAndItsMinor() throws Exception {
		CertificateResponseObject valid = certificate("Definitive", "PERSONA FISICA");
		assertTrue(valid.isValid());
		assertFalse(valid.isExpired() || valid.isRevoked());
		CertificateResponseObject expired = certificate("Expired", "PERSONA FISICA");
		// An expired certificate keeps its type text, yet the persona fisica flag stays false, so
		// the person types need a valid certificate.
		assertTrue(expired.isExpired());
		assertFalse(expired.isValid() || expired.isPersonaFisica());
		assertTrue(certificate("Revoked", "PERSONA FISICA").isRevoked());
		// Only the valid segment is swapped for invalid, so the major and the status word stay as
		// in the valid case.
		CertificateResponseObject invalid = new CertificateResponseObject(response(SUCCESS, CERT.replace(":valid:", ":invalid:")
				+ "Definitive", attribute("urn:catcert:psis:certificateAttributes:CertificateType", "PERSONA FISICA")));
		assertFalse(invalid.isValid() || invalid.isPersonaFisica());
		// A non-Success major makes the certificate invalid even with a valid minor.
		assertFalse(new CertificateResponseObject(response("urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError",
				CERT + "Definitive", "")).isValid());
	}

	@Test
	public void personTypesAreReadFromTheNormalizedType() throws Exception {
		// Spaces, case and accents differ from the plain type text, yet the PJ flag holds after
		// normalizing.
		CertificateResponseObject legal = certificate("Definitive", " Persona Jurídica ");
		assertTrue(legal.isPJ() && legal.isPersonaJuridica());
		assertFalse(legal.isPersonaFisica());
		CertificateResponseObject either = certificate("Definitive", "Corporatiu de Persona Física o Jurídica");
		// The CPFoJ type counts as persona fisica and not juridica, while the PFR type below
		// counts the other way.
		assertTrue(either.isCPFoJ() && either.isPersonaFisica());
		assertFalse(either.isPersonaJuridica());
		CertificateResponseObject representative = certificate("Definitive", "PERSONA FISICA REPRESENTANTE");
		assertTrue(representative.isPFR() && representative.isPersonaJuridica());
		assertFalse(representative.isPersonaFisica());
		assertTrue(certificate("Definitive", "Corporativo de persona jurídica").isCPJ());
		assertTrue(certificate("Definitive", "Certificat de dispositiu").isCD());
		// normalizar trims, upper-cases and drops accents: the leading and trailing spaces go, and
		// í becomes I.
		assertEquals("CORPORATIU DE PERSONA FISICA", CertificateResponseObject.normalizar(" Corporatiu de persona física "));
	}

	@Test
	public void dnieNeedsThePolicyItself() throws Exception {
		String policies = "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies";
		assertTrue(new CertificateResponseObject(response(SUCCESS, CERT + "Definitive",
				attribute(policies, "2.16.724.1.2.2.2.4"))).isDNIeAutenticacion());
		// A policy that only begins with the expected value does not count; the match is on the
		// whole value.
		assertFalse(new CertificateResponseObject(response(SUCCESS, CERT + "Definitive",
				attribute(policies, "2.16.724.1.2.2.2.4.1"))).isDNIeAutenticacion());
	}

	@Test
	public void signedResponseIsKeptWhenPresent() throws Exception {
		String signed = new CertificateResponseObject(response(SUCCESS, CERT + "Definitive",
				"<dss:ResponseSignature><ds:Signature xmlns:ds='http://www.w3.org/2000/09/xmldsig#'/></dss:ResponseSignature>"))
				.getSignedResponse();
		assertTrue(signed.contains("Signature"));
		// Without a ResponseSignature in the outputs, the signed response is null, not empty.
		assertNull(certificate("Definitive", "PERSONA FISICA").getSignedResponse());
	}

	@Test
	public void signatureValidityNeedsTheValidMinor() throws Exception {
		assertTrue(new ValidateCMSResponseObject(response(SUCCESS, SIGNATURE_VALID, "")).isValid());
		// The same Success major with an invalid minor gives false for both CMS and XML responses.
		assertFalse(new ValidateCMSResponseObject(response(SUCCESS, SIGNATURE_INVALID, "")).isValid());
		assertFalse(new ValidateXMLResponseObject(response(SUCCESS, SIGNATURE_INVALID, "")).isValid());
	}

	@Test
	public void xadesFormsAndTimesAreRead() throws Exception {
		String times = "<dss:ProcessingDetails><dss:ValidDetail Type='urn:oasis:names:tc:dss:1.0:detail:ValidationTime'>"
				+ "<dss:Message>2026-01-15T10:00:00.000Z</dss:Message></dss:ValidDetail></dss:ProcessingDetails>"
				+ "<dss:CreationTime>Thu Jan 15 09:59:00 UTC 2026</dss:CreationTime>";
		String formT = "<dss:UpdatedSignature Type='urn:oasis:names:tc:dss:1.0:profiles:XAdES:forms:ES-T'/>";
		// The validation time comes from the ValidDetail of that type and the creation time from
		// CreationTime, both returned as the text received.
		ValidateXMLResponseObject t = new ValidateXMLResponseObject(response(SUCCESS, SIGNATURE_VALID, times + formT));
		assertTrue(t.isValid() && t.isSignatureXadesT());
		assertFalse(t.isSignatureXadesC());
		assertEquals("2026-01-15T10:00:00.000Z", t.getValidationTime());
		assertEquals("Thu Jan 15 09:59:00 UTC 2026", t.getSignatureCreationTime());
		assertTrue(new ValidateXMLResponseObject(response(SUCCESS, SIGNATURE_VALID,
				formT.replace("ES-T", "ES-C"))).isSignatureXadesC());
		// The ES-T form alone is not enough: with an invalid minor, the signature is not reported
		// as XAdES-T.
		assertFalse(new ValidateXMLResponseObject(response(SUCCESS, SIGNATURE_INVALID, formT)).isSignatureXadesT());
	}
}
