package kd.isc.iscb.util.flow.core;

import java.util.Collection;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;

public interface Node extends ProcessElement {

	Application getApplication();

	/** Non-null if the node waits after its application ran, until it is signalled. */
	Callback getCallback();

	/** The nodes of the block this node contains (empty for a plain node). */
	Collection<? extends Node> getChildren();

	/** True if the node is the target of a compensation transition. */
	boolean isCompensation();
}
