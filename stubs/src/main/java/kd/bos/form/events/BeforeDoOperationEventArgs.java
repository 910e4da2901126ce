// Stand-in for the host platform's API (kd.bos): the event before a form runs an operation; a plug-in may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
	private boolean cancel;

	/**
	 * Always false in this stub, which has no setCancel, unlike the host's class, where a plug-in
	 * cancels with setCancel(true).
	 */
	public boolean isCancel() { return cancel; }
}
