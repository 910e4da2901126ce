package kd.isc.iscb.util.misc;

/**
 * A logger the library reports to (the platform gives one to DbUtil.setLogger).
 */
public abstract class Logger {

	public abstract void error(String message, Throwable e);
}
