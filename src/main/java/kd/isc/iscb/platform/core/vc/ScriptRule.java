/*
 * Converts a parameter by evaluating a configured script. The constructor reads the script text,
 * preferring "isc_script_tag" over "isc_script". The first cast compiles it and keeps the compiled
 * form for reuse. Each call builds a fresh variable map holding the rule's connections, service
 * invokers, the parameter, the rule configuration and helper functions, and returns whatever the
 * script evaluates to.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

class ScriptRule extends AbstractValueConversionRule {

	/**
	 * Null until the first cast compiles the stored text.
	 */
	private Script script;
	/**
	 * Raw script text, kept so compilation can wait until first use.
	 */
	private String s;

	ScriptRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		String s = D.s(cfg.get("isc_script_tag"));
		if ( s == null )
			s = D.s(cfg.get("isc_script"));
		if (s == null)
			throw new NullPointerException("脚本规则（" + cfg.get("number") + "）没有脚本内容。");
		this.s = s;
	}

	@Override
	public Object cast(String param) {
		Script script = this.script;
		if (script == null) {
			script = this.script = IscScript.compile(this.s);
		}

		// Scripts see "$src"/"$tar" connections, "$src_service"/"$tar_service" invokers, "$this",
		// "param", "$rule_number", "$rule" and the helper functions below. A new map per call
		// keeps calls from sharing variables.
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$src", getSourceConnection());
		ctx.put("$tar", getTargetConnection());
		ctx.put("$tar_service", new ServiceInvoker(getTargetConnection(), null));
		ctx.put("$src_service", new ServiceInvoker(getSourceConnection(), null));
		ctx.put("$this", new SelfConnection());
		ctx.put("param", param);
		ctx.put("$rule_number", getRuleConfig().get("number"));
		ctx.put("$rule", new DynamicObjectContext(getRuleConfig()));
		ctx.put("encode", new EncodeFunction());
		ctx.put("decode", new DecodeFunction());
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		
		Object value = script.eval(ctx);
		return value;
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		return this.useDbCache();
	}
}
