/*
 * API definition for a service exposed by an external data source. Instances are built from
 * isc_apic_for_external_api records by the factory that is registered with CacheableObjectManager
 * when the class loads. They are then looked up by id or number through that manager. invoke may
 * check the parameters against the input schema, then calls the named service on a connection of
 * the configured data source, with the resource's license flag pushed for the length of the call.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.CheckApiParamUtil;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.dt.D;

public class ExternalApiMeta extends IscApiMeta {

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ExternalApiMeta>() {

			@Override
			public String entityType() {
				return "isc_apic_for_external_api";
			}

			@Override
			public ExternalApiMeta create(DynamicObject cfg) {
				return new ExternalApiMeta(cfg);
			}

			@Override
			public Class<ExternalApiMeta> target() {
				return ExternalApiMeta.class;
			}
		});
	}

	private String service;
	/**
	 * Id of the data source whose connection carries the service call.
	 */
	private Long dataSourceId;
	private IscApiParam inputs;
	private IscApiParam outputs;

	/**
	 * Private, so the registered factory is the only way to create instances.
	 */
	private ExternalApiMeta(DynamicObject cfg) {
		super(cfg);

		service = D.s(cfg.get("service"));
		// The data source id is read from the record's group_id field.
		dataSourceId = cfg.getLong("group_id");

		inputs = IscApicUtil.getInputSchema(cfg);
		outputs = IscApicUtil.getOutputSchema(cfg);
	}

	public Long getDataSourceId() {
		return dataSourceId;
	}

	public String getService() {
		return service;
	}

	public static ExternalApiMeta get(long id) {
		return CacheableObjectManager.get(ExternalApiMeta.class, id);
	}

	public static ExternalApiMeta getByNumber(String number) {
		return CacheableObjectManager.getByNumber(ExternalApiMeta.class, number);
	}

	@Override
	public IscApiParam getInputs() {
		return inputs;
	}

	@Override
	public IscApiParam getOutputs() {
		return outputs;
	}

	@Override
	public Object invoke(Map<String, Object> params) {
		// The map returned by narrow is not kept here, so this step only throws on values that
		// fail type conversion; params go on to the service unchanged.
		if (!CheckApiParamUtil.notCheck(getDynamicObject(), params)) {
			this.getInputs().narrow(params);
		}
		DynamicObject cfg = getDynamicObject();
		// The license flag is pushed before a connection is taken, so the connection and the call
		// both run with it in place.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
		try {
			ConnectionWrapper cn = DataSourceResource.getConnection(dataSourceId);
			return ServiceUtil.innerCallService(cn, service, params, null);
		} finally {
			// Popping in finally keeps pushes and pops balanced even when getting the connection
			// or calling the service throws.
			ConnectionManager.popResLicense();
		}
	}

}
