package kd.isc.iscb.util.script.core;

/** A named thing that can be bound in a script context. */
public interface Identifier {
	String name();
}
