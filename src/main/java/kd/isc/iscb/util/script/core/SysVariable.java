package kd.isc.iscb.util.script.core;

/** A named variable whose value is computed when a script reads it. */
public interface SysVariable extends Identifier, Evaluator {
}
