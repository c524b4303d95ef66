/*
 * Signs byte arrays through a remote Pss object reached by a JNDI lookup. initialize opens an
 * InitialContext from url and contextFactory and sets the log. lookupJNDI reuses that context,
 * calling initialize first while it is still null, looks up nameEJB, narrows the result to PssHome
 * and creates a new Pss. Each signing method calls lookupJNDI before signing, so every call works
 * with a freshly created Pss, and destroy closes the context. Lookup and signing failures are
 * logged with their full stack trace and rethrown wrapped in RuntimeException.
 */
package cat.gencat.dt.connector.cajakriptografica;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import net.gencat.ctti.canigo.services.logging.Log;
import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.apache.commons.lang.exception.ExceptionUtils;

import pki.Pss;
import pki.PssHome;

public class SignerCajaCriptograficaImpl implements SignerCajaCriptografica {

	protected LoggingService loggingService;
	protected Log log;
	protected String logTime;

	private String url;

	private String contextFactory;

	private String nameEJB;

	private String certID;

	/**
	 * Replaced by every lookupJNDI call; each signing method reads it immediately after that call.
	 */
	private Pss pss;

	/**
	 * Opened by initialize, reused by lookupJNDI and closed by destroy; stays null if initialize
	 * never ran or if building the context threw.
	 */
	private InitialContext ctx;

	/**
	 * loggingService must be injected before this runs, because the log is taken from it. A
	 * failure while building the context is only logged, so ctx can remain null.
	 */
	public void initialize() {

		setLog(getLoggingService().getLog(this.getClass()));

		try {
			Properties props = new Properties();
			props.put(Context.PROVIDER_URL, getUrl());
			props.put(Context.INITIAL_CONTEXT_FACTORY, getContextFactory());

			ctx = new InitialContext(props);

			if (this.log.isDebugEnabled()) {
				this.log.debug("Initialize EJB:" + getNameEJB());
			}

		} catch (Exception e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
		}

	}

	/**
	 * Uses the log before checking ctx, so initialize must have run at least once.
	 */
	public void destroy() {
		try {

			if (this.log.isDebugEnabled()) {
				this.log.debug("destroy SignerCajaCriptograficaImpl");
			}

			if (ctx != null) {
				ctx.close();
			}

		} catch (NamingException e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}

	public void lookupJNDI() {

		try {

			if (ctx == null) {
				initialize();
			}

			// If initialize failed, ctx is still null here, and the resulting NullPointerException
			// is logged and wrapped like any other lookup error.
			Object jndiManager = ctx.lookup(getNameEJB());

			// narrow is the RMI-IIOP portable cast for a remote home stub, where a plain Java cast
			// may not work.
			PssHome home = (PssHome) PortableRemoteObject.narrow(jndiManager, PssHome.class);

			pss = home.create();

		} catch (Exception e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e);
		}
	}

	public byte[] signDataDettached(byte[] bytesOfData) {
		byte[] resp = null;
		
		try {
			
			lookupJNDI();
			// The boolean is true in both Dettached methods and false in both Attached ones; the
			// same certID is sent on every call.
			resp = this.pss.signData(bytesOfData, true, this.getCertID());
		} catch (Exception e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
			// A RuntimeException already thrown by lookupJNDI lands here as well, so it is logged
			// a second time and wrapped once more.
			throw new RuntimeException(e);
		}

		return resp;
	}

	public byte[] signDataAttached(byte[] bytesOfData) {
		byte[] resp = null;
		
		try {
			
			lookupJNDI();
			resp = this.pss.signData(bytesOfData, false, this.getCertID());
		} catch (Exception e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e);
		}

		return resp;
	}

	public String signDataDettachedB64(byte[] bytesOfData) {
		String resp = null;

		try {
			lookupJNDI();
			resp = this.pss.signDataB64(bytesOfData, true, this.getCertID());
		} catch (Exception e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e);
		}

		return resp;
	}

	public String signDataAttachedB64(byte[] bytesOfData) {
		String resp = null;
		
		try {
			lookupJNDI();
			resp = this.pss.signDataB64(bytesOfData, false, this.getCertID());
		} catch (Exception e) {
			this.log.error(ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e);
		}

		return resp;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContextFactory() {
		return contextFactory;
	}

	public void setContextFactory(String contextFactory) {
		this.contextFactory = contextFactory;
	}

	public String getNameEJB() {
		return nameEJB;
	}

	public void setNameEJB(String nameEJB) {
		this.nameEJB = nameEJB;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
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

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

}
