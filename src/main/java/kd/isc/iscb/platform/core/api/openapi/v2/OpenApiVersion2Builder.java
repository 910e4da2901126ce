/*
 * Creates and saves an "openapi_customapi" record that publishes an ISC API through one shared
 * dispatcher class and method, and leaves the request and response entry collections to
 * subclasses. buildApiServiceAndSave sets the fixed header fields first. It then calls
 * appendBaseInfo and then makeBodyEntries and makeRespEntries, passing each the partly filled
 * record. Finally it runs the "save" operation and hands the result to CommonUtil.check before
 * returning the record.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.sql.Timestamp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;

public abstract class OpenApiVersion2Builder implements OpenApiBuilder {

    /**
     * Every published API gets this same class and method, so the URL built from the API number is
     * what tells the APIs apart.
     */
    protected final static String DISPATCHER_CLASS_NAME = "kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher";
    protected final static String DISPATCH_METHOD = "route";

    @Override
    public DynamicObject buildApiServiceAndSave(DynamicObject iscApi) {
        DynamicObject svc = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
        String openApiNumber = getOpenApiNumber(iscApi);
        svc.set("number", openApiNumber);
        // For example, the number "abc" gives the URL "/v2/iscb/route/abc".
        svc.set("urlformat", "/v2/iscb/route/" + openApiNumber);
        svc.set("name", iscApi.getString("name"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("httpmethod", 1);
        svc.set("creator", 1);
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        svc.set("modifier", 1);
        svc.set("version", "2");
        svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
        svc.set("classname", DISPATCHER_CLASS_NAME);
        svc.set("methodname", DISPATCH_METHOD);
        svc.set("customsort", 1338403334104677376L);
        svc.set("apideftype", ApiDefType.WSDL.getCode());
        // This runs before the entry builders, so subclasses already see the namespace and WS
        // params on svc when they build the entries.
        appendBaseInfo(svc, iscApi);
        svc.set("bodyentryentity", makeBodyEntries(svc, iscApi));
        svc.set("respentryentity", makeRespEntries(svc, iscApi));

        // The record is saved as a one-element batch, and svc is returned only after the result
        // has gone through CommonUtil.check.
        OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[]{svc}, OperateOption.create());
        CommonUtil.check(result);
        return svc;
    }

    /**
     * Copies the namespace and the WS input and output params from the ISC API. Subclasses may
     * override this to set more fields.
     */
    protected void appendBaseInfo(DynamicObject svc, DynamicObject api) {
        svc.set("namespace", api.get("namespace"));
        svc.set("wsinputparam", api.get("wsinputparam"));
        svc.set("wsoutputparam", api.get("wsoutputparam"));
        //openapi_customapi不一定有wsmethodname属性，存在时才设置
        if (svc.containsProperty("wsmethodname")) {
            // The method name is taken from the ISC API's number.
            svc.set("wsmethodname", api.get("number"));
        }
    }

    protected abstract DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject iscApi);

    protected abstract DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject iscApi);


}
