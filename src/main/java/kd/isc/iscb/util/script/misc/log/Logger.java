/*
 * Logging contract for scripts: one method pair per level, with and without a Throwable, plus echo
 * and generic log calls that take the level as a Type.
 */
package kd.isc.iscb.util.script.misc.log;

public interface Logger {
	enum Type {
		Debug, Info, Warn, Error, Echo
	}

	void debug(String message);

	void debug(String message, Throwable t);

	void info(String message);

	void info(String message, Throwable t);

	void warn(String message);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String message, Throwable t);

	void echo(String message);

	void log(Type type, String message);

	void log(Type type, String message, Throwable t);
}
