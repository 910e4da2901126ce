/*
 * Adapts a script API, loaded once by id, to ApiFunction so script calls go through
 * IscApicUtil.invoke with the caller number fixed at construction.
 */
package kd.isc.iscb.platform.core.api;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.apic.ApiFunction;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.util.except.IscBizException;

public class ScriptApiFunc implements ApiFunction{
	private String callerNumber;
	private ScriptApiMeta schema;
	
	public ScriptApiFunc(long id, String callerNumber){
		this.callerNumber = callerNumber;
		// Load failures are rethrown as IscBizException, so no instance is left with a null
		// schema.
		try{
			this.schema = ScriptApiMeta.get(id);
		}catch(Exception ex){
			throw new IscBizException(ex);
		}
	}
	
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return IscApicUtil.invoke(schema, args, callerNumber);
	}

	@Override
	public String name() {
		return this.schema.getNumber();
	}

	@Override
	public IscApiMeta getMeta() {
		return this.schema;
	}

}
