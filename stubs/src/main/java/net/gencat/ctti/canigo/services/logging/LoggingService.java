package net.gencat.ctti.canigo.services.logging;

import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the logging service of the host framework, which is not served: it hands each log
 * on to commons-logging, so debug output is turned on with commons-logging's own settings.
 */
public class LoggingService {

	public Log getLog(Class clazz) {
		return new Log(LogFactory.getLog(clazz));
	}

	public Log getLog(String name) {
		return new Log(LogFactory.getLog(name));
	}
}
