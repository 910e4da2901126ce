/*
 * Wraps an external-system API as a script-callable function. The API meta is loaded by id when
 * the function is built, and each call forwards the script arguments with the fixed caller number
 * to IscApicUtil.invoke.
 */
package kd.isc.iscb.platform.core.api;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.apic.ApiFunction;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.util.except.IscBizException;

public class ExternalApiFunc implements ApiFunction {

    private String callerNumber;
    private IscApiMeta schema;

    public ExternalApiFunc(long id, String callerNumber) {
        this.callerNumber = callerNumber;
        // Any lookup failure is rethrown as IscBizException, so no function object exists without
        // its meta.
        try {
            this.schema = ExternalApiMeta.get(id);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        return IscApicUtil.invoke(schema, args, callerNumber);
    }

    @Override
    public String name() {
        return schema.getNumber();
    }

    @Override
    public IscApiMeta getMeta() {
        return schema;
    }

}
