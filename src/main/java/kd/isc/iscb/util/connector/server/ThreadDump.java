/*
 * Formats a thread as a header line (name, id, state) followed by one "\tat" line per stack frame,
 * each line ending in CRLF.
 */
package kd.isc.iscb.util.connector.server;

/** Text dump of a thread's stack. */
public class ThreadDump {

	public static String dump(Thread t) {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(t.getName()).append("\" id=").append(t.getId()).append(' ').append(t.getState()).append("\r\n");
		for (StackTraceElement e : t.getStackTrace())
			sb.append("\tat ").append(e).append("\r\n");
		return sb.toString();
	}
}
