package kd.isc.iscb.util.misc;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Renders an error as text for people (the platform sets one into REF).
 */
public abstract class ErrorSerializer {

	public static final AtomicReference<ErrorSerializer> REF = new AtomicReference<ErrorSerializer>();

	public abstract String toString(Throwable e);
}
