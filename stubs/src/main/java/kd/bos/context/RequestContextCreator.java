// Stand-in for the host platform's API (kd.bos): binds a request context to the current thread.
package kd.bos.context;

public class RequestContextCreator {
	/** Makes a copy of {@code ctx} the current thread's context (MQ consumers and workers call it). */
	public static void restoreForMQ(RequestContext ctx) {
		RequestContext.set(ctx == null ? null : RequestContext.copy(ctx));
	}
}
