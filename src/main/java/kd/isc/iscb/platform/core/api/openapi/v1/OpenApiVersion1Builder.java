/*
 * Builds a version-1 open API service record from an integration API record and saves it. The
 * number comes from getOpenApiNumber and is reused in the URL. Fixed status, type and method
 * values are set, the creator and modifier fields are set to 1, and both timestamps are set to the
 * current time. CommonApiDispatcher is registered as the plugin, and the save result is passed to
 * CommonUtil.check before the new record is returned.
 */
package kd.isc.iscb.platform.core.api.openapi.v1;

import java.sql.Timestamp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class OpenApiVersion1Builder implements OpenApiBuilder {

    @Override
    public DynamicObject buildApiServiceAndSave(DynamicObject iscApi){
        DynamicObject svc = BusinessDataServiceHelper.newDynamicObject(OPEN_API_ENTITY_1_0);

        String openApiNumber = getOpenApiNumber(iscApi);

        svc.set(NUMBER, openApiNumber);
        svc.set(NAME, iscApi.getString(NAME));
        svc.set(APISERVICETYPE, 2);

        svc.set(APPID, "TV3/VDJ86RC");
        svc.set(ENABLE, 1);
        svc.set(STATUS, "C");
        // For an open API number N, the URL becomes "/app/iscb/N".
        svc.set(URLFORMAT, "/app/" + "iscb" + "/" + openApiNumber);
        svc.set(REQTYPE, 0);
        svc.set(HTTPMETHOD, 1);
        svc.set(CONTENTTYPE, 0);

        svc.set(CREATOR, 1);
        svc.set(CREATETIME, new Timestamp(System.currentTimeMillis()));
        svc.set(MODIFIER, 1);
        svc.set(MODIFYTIME, new Timestamp(System.currentTimeMillis()));

        // The description is set only when the entity type defines that property, so entity types
        // without it are still handled.
        if(svc.getDataEntityType().getProperties().get(DISCRIPTION) != null){
            svc.set(DISCRIPTION, iscApi.getString(NAME));
        }
        // Plugin list in JSON form with a single enabled entry naming CommonApiDispatcher's
        // canonical class name.
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"" + CommonApiDispatcher.class.getCanonicalName()
                + "\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set(PLUGIN, plugin);

        OperationResult result = OperationServiceHelper.executeOperate(SAVE, OPEN_API_ENTITY_1_0, new DynamicObject[]{svc}, OperateOption.create());
        CommonUtil.check(result);
        return svc;
    }
}
