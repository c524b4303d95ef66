package net.gencat.ctti.canigo.services.logging;

/**
 * Stand-in for the host framework's log: a commons-logging log behind the members the connectors
 * call.
 */
public class Log {

	private final org.apache.commons.logging.Log log;

	public Log(org.apache.commons.logging.Log log) {
		this.log = log;
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void error(Object message) {
		log.error(message);
	}
}
