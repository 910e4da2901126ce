package kd.isc.iscb.util.flow.core;

/** Events of nodes and flows that listeners are registered for. */
public enum Event {
	ON_READY, ON_COMPLETED, ON_SUSPENED, ON_TERMINATED
}
