package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/** A function written in Java and callable from scripts as name(args...). */
public interface NativeFunction extends Identifier, ObjectSizeIgnored {
	Object call(ScriptContext ctx, Object[] args);
}
