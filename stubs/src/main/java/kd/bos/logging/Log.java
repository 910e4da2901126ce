// Stand-in for the host platform's API (kd.bos): a logger writing through java.util.logging.
package kd.bos.logging;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void info(String msg) { logger.log(Level.INFO, msg); }
	public void info(String msg, Throwable e) { logger.log(Level.INFO, msg, e); }
	public void info(String msg, String detail, Map<String, Object> tags, long time) {
		logger.log(Level.INFO, msg + " " + detail + " " + tags + " (" + time + " ms)");
	}
	public void warn(String msg) { logger.log(Level.WARNING, msg); }
	public void warn(Throwable e) { logger.log(Level.WARNING, String.valueOf(e), e); }
	public void warn(String msg, Throwable e) { logger.log(Level.WARNING, msg, e); }
	public void error(String msg) { logger.log(Level.SEVERE, msg); }
	public void error(String msg, Throwable e) { logger.log(Level.SEVERE, msg, e); }
	public void debug(String msg) { logger.log(Level.FINE, msg); }
	public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
}
