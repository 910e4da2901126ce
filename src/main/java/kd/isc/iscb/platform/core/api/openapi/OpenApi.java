/*
 * Wraps one integration API record together with a builder chosen once, in the constructor. If
 * ApiUtil reports the record as version 2, the builder comes from the version-2 factory; otherwise
 * it is the version-1 builder. buildOpenApiAndSave then hands the same record to that builder.
 */
package kd.isc.iscb.platform.core.api.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.api.openapi.v1.OpenApiVersion1Builder;
import kd.isc.iscb.platform.core.api.openapi.v2.OpenApiVersion2BuilderFactory;

public class OpenApi {
	
	private DynamicObject iscApi;

	private OpenApiBuilder builder;
	
	public OpenApi(DynamicObject iscApi) {
		this.iscApi = iscApi;
		if(ApiUtil.isVersion2Api(iscApi)){
			builder = OpenApiVersion2BuilderFactory.getBuilder(iscApi);
		} else {
			builder = new OpenApiVersion1Builder();
		}
	}

	public DynamicObject buildOpenApiAndSave(){
		return builder.buildApiServiceAndSave(iscApi);
	}
}
