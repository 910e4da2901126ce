package kd.isc.iscb.util.script.misc.log;

import java.util.concurrent.atomic.AtomicReference;

/** Source of the loggers scripts write to; the platform installs one in REF. */
public abstract class LoggerFactory {
	public static final AtomicReference<LoggerFactory> REF = new AtomicReference<LoggerFactory>();

	public abstract Logger getLogger(String name);

	public abstract Logger getLogger(Class<?> cls);
}
