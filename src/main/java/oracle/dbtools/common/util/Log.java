/*
 * get names a java.util.logging logger after the class; severe and warning log the error's message
 * and stack trace at that level.
 */
package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger	logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log get(Class<?> type) {
		return new Log(Logger.getLogger(type.getName()));
	}

	public void severe(Throwable error) {
		logger.log(Level.SEVERE, error.getMessage(), error);
	}

	public void warning(Throwable error) {
		logger.log(Level.WARNING, error.getMessage(), error);
	}

}
