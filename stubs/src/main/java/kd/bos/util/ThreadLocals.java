// Stand-in for the host platform's API (kd.bos): releases the host's per-thread state (the request context) after a unit of work.
package kd.bos.util;

import kd.bos.context.RequestContextCreator;

public class ThreadLocals {
	public static void release() {
		RequestContextCreator.restoreForMQ(null);
	}
}
