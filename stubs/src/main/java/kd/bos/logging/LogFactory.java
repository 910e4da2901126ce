// Stand-in for the host platform's API (kd.bos): hands out loggers.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log(type.getName());
	}
}
