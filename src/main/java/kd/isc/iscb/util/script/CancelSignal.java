package kd.isc.iscb.util.script;

import java.util.concurrent.atomic.AtomicReference;

/** Hook checked by running scripts in loops and calls so that cancelled tasks stop. */
public abstract class CancelSignal {
	public static final AtomicReference<CancelSignal> REF = new AtomicReference<CancelSignal>();

	public abstract void check();
}
