package cat.gencat.dt.interceptor.time;

import net.gencat.ctti.canigo.services.logging.Log;
import net.gencat.ctti.canigo.services.logging.LoggingService;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.time.StopWatch;

/**
 * Interceptor that logs the execution time of the intercepted methods
 * 
 */
public class DTTimeInterceptor implements MethodInterceptor {
	/**
	 * LoggingService
	 */
	private LoggingService loggingService;

	/**
	 * Logging
	 */
	private Log log;

	/**
	 * Name of the log used for the timings.
	 */
	private String logTime;

	/**
	 * Runs the intercepted method and logs its execution time
	 * 
	 * @param method
	 * @return the result of the intercepted method
	 * @throws Throwable
	 */
	public Object invoke(MethodInvocation method) throws Throwable {

		// A new watch is created per call, so concurrent invocations never share timing state.
		StopWatch time = new StopWatch();
		time.start();
		// The finally block logs the time even when the method throws. The exception still
		// propagates.
		try {
			return method.proceed();
		} finally {
			time.stop();
			// loggingService must be set before the first call. The named logTime log is used, not
			// the log field. The time is in milliseconds.
			loggingService
					.getLog(getLogTime())
					.debug("Time: "
							+ method.getMethod().getDeclaringClass().getName()
							+ " -- " + method.getMethod().getName() + ": "
							+ time.getTime());
			time.reset();
		}
	}

	/**
	 * @return the loggingService
	 */
	public LoggingService getLoggingService() {
		return loggingService;
	}

	/**
	 * @param loggingService
	 *            the loggingService to set
	 */
	public void setLoggingService(LoggingService loggingService) {
		this.loggingService = loggingService;
	}

	/**
	 * @return the log
	 */
	public Log getLog() {
		return log;
	}

	/**
	 * @param log
	 *            the log to set
	 */
	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * @return the logTime
	 */
	public String getLogTime() {
		return logTime;
	}

	/**
	 * @param logTime
	 *            the logTime to set
	 */
	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

}
