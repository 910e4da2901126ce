/*
 * Base for API definitions. The constructor copies identity and flags out of a configuration
 * record once. Subclasses supply the input and output schemas and how a call is carried out. The
 * record itself is kept and exposed through getDynamicObject, so settings not copied here can
 * still be read from it.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * <pre>
 * 封装 由服务方元数据与调用方元数据共同映射到的接口定义
 * 
 * </pre>
 * 
 */
public abstract class IscApiMeta implements ObjectSizeIgnored {
	private static final String OMIT_EMPTY_PARAMS = "omit_empty_params";
	
	private long id;
	private String number;
	private String type;
	private boolean auth_required;
	private boolean record_log;
	private boolean enabled;
	private DynamicObject cfg;
	private boolean disableTrace;
	private boolean omitEmptyParams;

	protected IscApiMeta(DynamicObject cfg) {
		// The type is the record's entity type name; for ExternalApiMeta that is
		// isc_apic_for_external_api.
		this.type = cfg.getDataEntityType().getName();
		this.id = cfg.getLong("id");
		this.number = cfg.getString("number");
		this.record_log = cfg.getBoolean("record_log");
		this.auth_required = cfg.getBoolean("auth_required");
		// The enabled flag is read from the enable field.
		this.enabled = cfg.getBoolean("enable");
		this.cfg = cfg;
		this.disableTrace = TraceUtil.isDisableTrace(cfg);
		// The containsProperty check lets records whose entity type lacks this field default to
		// false instead of failing on lookup.
		this.omitEmptyParams = cfg.containsProperty(OMIT_EMPTY_PARAMS) && D.x(cfg.get(OMIT_EMPTY_PARAMS));
	}

	public boolean isDisableTrace() {
		return disableTrace;
	}

	public DynamicObject getDynamicObject() {
		return cfg;
	}

	public long getId() {
		return this.id;
	}

	public String getNumber() {
		return this.number;
	}

	public String getType() {
		return this.type;
	}

	public boolean isAuthRequired() {
		return this.auth_required;
	}

	public boolean isRecordLog() {
		return this.record_log;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean shouldOmitEmptyParams() {
		return omitEmptyParams;
	}

	public abstract IscApiParam getInputs();

	public abstract IscApiParam getOutputs();

	/**
	 * Runs the API with named parameters and returns its raw result.
	 */
	public abstract Object invoke(Map<String, Object> params);

}
