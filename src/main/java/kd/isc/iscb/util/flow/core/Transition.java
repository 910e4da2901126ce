package kd.isc.iscb.util.flow.core;

public interface Transition {

	enum Type {
		/** Taken when the source node completes (and the condition holds). */
		NORMAL,
		/** Taken when the source node fails. */
		ERROR,
		/** Taken when the flow is terminated after the source node completed. */
		COMPENSATION
	}

	String getId();

	Type getType();
}
