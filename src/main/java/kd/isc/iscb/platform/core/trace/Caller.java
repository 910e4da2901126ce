/*
 * Origin of a trace chain; trace(Caller, ...) uses the constant name as the root item name.
 */
package kd.isc.iscb.platform.core.trace;

/**
 * 调用链的来源.
 */
public enum Caller {
	Timer, OpenAPI, MicroSVC
}
