/*
 * Implements the script Logger by turning every level, including echo, into one text entry written
 * to the platform log. Each overload funnels into log(type, message, error), so a message without
 * an error uses the same format. The entry holds thread name, type and timestamp, then the message
 * on a new indented line, then the error text if one is given.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.log.Logger;

public class IscScriptLogger implements Logger {
	private static final Log logger = LogFactory.getLog(IscScriptLogger.class);

	public void debug(String message) {
		log(Type.Debug, message);
	}

	public void debug(String message, Throwable t) {
		log(Type.Debug, message, t);
	}

	public void error(String message) {
		log(Type.Error, message);
	}

	public void error(String message, Throwable t) {
		log(Type.Error, message, t);
	}

	public void info(String message) {
		log(Type.Info, message);
	}

	public void info(String message, Throwable t) {
		log(Type.Info, message, t);
	}

	@Override
	public void warn(String message) {
		log(Type.Warn, message);
	}

	public void warn(String message, Throwable t) {
		log(Type.Warn, message, t);
	}

	public void log(Type type, String message) {
		log(type, message, null);
	}

	public void echo(String message) {
		log(Type.Echo, message, null);
	}

	/**
	 * Example: a warn call gives the thread name, a colon, the type, a comma and the current
	 * timestamp, followed by CRLF, a tab and the message.
	 */
	public void log(Type type, String message, Throwable error) {
		StringBuilder s = new StringBuilder();
		// thread
		s.append(Thread.currentThread().getName()).append(':').append(type).append(',');
		s.append(new Timestamp(System.currentTimeMillis()));
		s.append("\r\n\t").append(message);
		if (error != null) {
			s.append("\r\n").append(StringUtil.toString(error));

		}
		// Every type is written at info level, so the level shows only in the text and info-level
		// filtering applies to all entries.
		logger.info(s.toString());
	}


}
