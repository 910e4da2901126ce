package kd.isc.iscb.util.flow.core;

/** An element of a flow definition: a node, or a flow itself (whose id is "$"). */
public interface ProcessElement extends VariableScope {

	String getId();

	String getTitle();

	/** The flow that contains this element (a nested flow for nodes inside blocks). */
	Flow getFlow();

	Object getAttribute(String name);
}
