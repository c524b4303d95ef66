/*
 * Runs the certificate and CMS validators, both transports through an authenticating proxy, a call
 * to an unreachable service and the time interceptor, all against the local DSS server. start
 * brings up the server and loads the PKCS12 test keystore; both are static and also used by
 * ValidateXMLServiceTest. configure points any validator at the running server, and certificate
 * gives the encoded certificate of a keystore alias.
 */
package cat.gencat.dt.connector.psis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import cat.gencat.dt.connector.cajakriptografica.SignerCajaCriptograficaImplTest;
import cat.gencat.dt.interceptor.time.DTTimeInterceptor;

import com.sun.net.httpserver.HttpServer;

import net.gencat.ctti.canigo.services.logging.Log;
import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

import schema.core._0._1.dss.tc.names.oasis.VerifyRequestDocument;
import schema.core._0._1.dss.tc.names.oasis.VerifyResponseDocument;
import stub.dss.DssServer;

/** The validators against the DSS stand-in, started here on a free port. */
public class ValidationServiceTest {

	/**
	 * Shared with ValidateXMLServiceTest; set in start and stopped in stop.
	 */
	static HttpServer server;
	static KeyStore keystore;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick the port; url reads back the one chosen.
		server = DssServer.start(0, null);
		keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/keystore/test.p12")) {
			keystore.load(in, "changeit".toCharArray());
		}
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/dss";
	}

	static <T extends ValidatePSIS> T configure(T validator) {
		validator.setLoggingService(new LoggingService());
		validator.setUrlPSIS(url());
		return validator;
	}

	static byte[] certificate(String alias) throws Exception {
		// The DER encoding of the certificate under that alias, which the validators take.
		return keystore.getCertificate(alias).getEncoded();
	}

	@Test
	public void certificatesAreValidatedWithTheirAttributes() throws Exception {
		ValidateCertificateImpl validator = configure(new ValidateCertificateImpl());
		CertificateResponseObject valid = new CertificateResponseObject(
				validator.validateCert(certificate("signer")).getVerifyResponse());
		assertTrue(valid.isValid() && valid.isPersonaFisica());
		assertEquals("12345678Z", valid.getKeyOwnerNIF());
		assertEquals("Anna", valid.getGivenName());
		// Key usages come joined by a comma and a space.
		assertEquals("digitalSignature, nonRepudiation", valid.getKeyUsages());
		assertEquals("2.5.29.32.0", valid.getCertificatePolicies());
		assertTrue(valid.getSignedResponse().contains("SignatureValue"));
		CertificateResponseObject expired = new CertificateResponseObject(
				validator.validateCertLight(certificate("expired")).getVerifyResponse());
		assertTrue(expired.isExpired());
		assertFalse(expired.isValid());
		assertNull(expired.getSerialNumber());
	}

	@Test
	public void detachedCmsIsVerifiedAgainstItsData() throws Exception {
		byte[] data = "Dades signades".getBytes("UTF-8");
		byte[] signature = SignerCajaCriptograficaImplTest.signer("signer").signDataDettached(data);
		ValidateCMSDettachedImpl validator = configure(new ValidateCMSDettachedImpl());
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		ValidateCMSResponseObject valid = new ValidateCMSResponseObject(
				validator.validate(sha1.digest(data), signature).getVerifyResponse());
		assertTrue(valid.isValid());
		assertEquals("Anna Puig Soler", valid.getSubjectDNcommonName());
		assertFalse(new ValidateCMSResponseObject(validator.validate(sha1.digest("Altres dades".getBytes()), signature)
				.getVerifyResponse()).isValid());
		// validateHash takes the raw data and is valid for the same signature.
		assertTrue(new ValidateCMSResponseObject(validator.validateHash(data, signature).getVerifyResponse()).isValid());
	}

	@Test
	public void bothTransportsGoThroughAProxyThatAsksForCredentials() throws Exception {
		final DssServer dss = new DssServer(null);
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			// A request without credentials gets 407 with a Basic challenge, so each transport
			// must answer it and resend with Proxy-Authorization.
			if (exchange.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
				// The request body is read in full before the 407 reply is sent.
				exchange.getRequestBody().readAllBytes();
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
			} else {
				// With credentials, the same exchange goes to the DSS handler as if the proxy had
				// forwarded it.
				dss.handle(exchange);
			}
		});
		proxy.start();
		ValidateCertificateImpl axis = new ValidateCertificateImpl() {
			public VerifyResponseDocument call(VerifyRequestDocument request) {
				return callAxis(request);
			}
		};
		try {
			for (ValidateCertificateImpl validator : new ValidateCertificateImpl[] { new ValidateCertificateImpl(), axis }) {
				// The .invalid host does not resolve, so a valid answer shows the request went
				// through the proxy.
				configure(validator).setUrlPSIS("http://dss.invalid/dss");
				validator.setProxyHost("localhost");
				validator.setProxyPort(proxy.getAddress().getPort());
				validator.setProxyUser("user");
				validator.setProxyPassword("password");
				// A chunked body can't be sent a second time after the 407.
				validator.setTransportChunked(Boolean.FALSE);
				assertTrue(new CertificateResponseObject(validator.validateCertLight(certificate("signer")).getVerifyResponse()).isValid());
				// Back to the real URL, with no proxy and chunked transfer, to check the direct
				// path with the same validator.
				configure(validator).setProxyHost(null);
				validator.setTransportChunked(Boolean.TRUE);
				assertTrue(new CertificateResponseObject(validator.validateCertLight(certificate("signer")).getVerifyResponse()).isValid());
				// A proxy host without a port sets no proxy.
				validator.setProxyHost("localhost");
				validator.setProxyPort(null);
				validator.setProxyUser(null);
				assertTrue(new CertificateResponseObject(validator.validateCertLight(certificate("signer")).getVerifyResponse()).isValid());
			}
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void callToNoServiceGivesNull() throws Exception {
		ValidateCertificateImpl validator = configure(new ValidateCertificateImpl());
		try (ServerSocket free = new ServerSocket(0)) {
			// The port is closed again when the try block ends, so nothing listens there.
			validator.setUrlPSIS("http://localhost:" + free.getLocalPort() + "/dss");
		}
		// A failed connection comes back as null, not as an exception.
		assertNull(validator.validateCert(certificate("signer")));
	}

	@Test
	public void interceptorLogsTheTimeOfEachCall() throws Exception {
		final List<String> logged = new ArrayList<String>();
		DTTimeInterceptor interceptor = new DTTimeInterceptor();
		interceptor.setLogTime("logTime");
		// Records each debug message together with the name of the log it went to.
		interceptor.setLoggingService(new LoggingService() {
			public Log getLog(final String name) {
				return new Log(LogFactory.getLog(name)) {
					public void debug(Object message) {
						logged.add(name + " " + message);
					}
				};
			}
		});
		ProxyFactory factory = new ProxyFactory(configure(new ValidateCertificateImpl()));
		factory.addAdvice(interceptor);
		assertNotNull(((ValidateCertificate) factory.getProxy()).validateCertLight(certificate("signer")));
		assertEquals(1, logged.size());
		// Exactly one line for one call, naming the interface rather than the implementation, then
		// the method and a number.
		assertTrue(logged.get(0), logged.get(0).matches(
				"logTime Time: cat.gencat.dt.connector.psis.ValidateCertificate -- validateCertLight: \\d+"));
	}
}
