package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Renders an error as text for people (the platform sets one into REF).
 */
public abstract class ErrorSerializer {

	public static final AtomicReference<ErrorSerializer> REF = new AtomicReference<ErrorSerializer>();

	public abstract String toString(Throwable e);

	/** The error's text by the serializer in REF, else its stack trace. */
	public static String text(Throwable e) {
		ErrorSerializer s = REF.get();
		if (s != null) {
			return s.toString(e);
		}
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
