/*
 * Base for script functions that carry the trigger record they were created from.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.core.NativeFunction;

public abstract class DataFileFunction implements NativeFunction {

    public abstract DynamicObject getDynamicObject();

}
