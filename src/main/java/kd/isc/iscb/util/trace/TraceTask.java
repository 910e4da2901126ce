package kd.isc.iscb.util.trace;

/**
 * Work run inside a trace frame. Override invoke() for work with a result, or run() for work without.
 */
public abstract class TraceTask {

	public Object invoke() {
		run();
		return null;
	}

	public void run() {
		// work without a result overrides this; work with one overrides invoke()
	}
}
