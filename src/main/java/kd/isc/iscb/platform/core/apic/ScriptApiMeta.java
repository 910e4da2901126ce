/*
 * An API whose body is a script compiled once from the script_tag of an isc_apic_script
 * configuration. A static block registers a factory so CacheableObjectManager builds and caches
 * instances by id or number. The compile context holds resources, built-in function objects and
 * one entry per input and output field. At call time the narrowed inputs become a mutable variable
 * map that the script reads and writes, and the output fields are read back from that map. A
 * thread-local holds the web request context, exposed to the script as "#request" and cleared
 * after each invoke.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.WebApiContext;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.fn.openapi.InvokeOpenApi;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.openapi.QueryOpenApi;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Reference;

public class ScriptApiMeta extends IscApiMeta {
	
	private static final InvokeAPI INVOKE_API = new InvokeAPI();
	private static final ExecuteUpdate EXECUTE_UPDATE = new ExecuteUpdate(false);
    private static final ExecuteBatch EXECUTE_BATCH = new ExecuteBatch();
    private static final MicroServiceInvoker INVOKE_MICRO_SERVICE = new MicroServiceInvoker();
    private static final MicroServiceInvoker2 INVOKE_MICRO_SERVICE_2 = new MicroServiceInvoker2();
    private static final ExecuteServiceFlow EXECUTE_SERVICE_FLOW = new ExecuteServiceFlow();
    private static final InvokeOpenApi CALL_OPEN_API_SDK_SERVICE = new InvokeOpenApi();
    private static final QueryOpenApi QUERY_OPEN_API_SDK_SERVICE = new QueryOpenApi();
	private static final OpenAPIToolKit OPEN_API = new OpenAPIToolKit();
	private static final ExecuteCall EXECUTE_CALL = new ExecuteCall();
	
	static {
	    // Registration happens when the class loads, and get and getByNumber depend on it to
	    // construct instances from configuration.
	    CacheableObjectManager.registerFactory(new CacheableObjectFactory<ScriptApiMeta>() {
	        @Override
	        public String entityType() {
	            return "isc_apic_script";
	        }
	
	        @Override
	        public ScriptApiMeta create(DynamicObject cfg) {
	            return new ScriptApiMeta(cfg);
	        }
	
	        @Override
	        public Class<ScriptApiMeta> target() {
	            return ScriptApiMeta.class;
	        }
	    });
	}

	private IscApiParam inputs;
	private IscApiParam outputs;

	private Script script;

	private static final ThreadLocal<WebApiContext> WEB_CONTEXT = new ThreadLocal<WebApiContext>();
	static {
		// Function setup runs in a second static block, after factory registration and before any
		// instance is built.
		Functions.init();
	}

	private ScriptApiMeta(DynamicObject cfg) {
		super(cfg);
		// The schemas must be set before createScriptContext, because appendParams reads both
		// fields. Compiling in the constructor means script errors surface when the cache builds
		// the instance.
		inputs = IscApicUtil.getInputSchema(cfg);
		outputs = IscApicUtil.getOutputSchema(cfg);
		String script = cfg.getString("script_tag");
		Map<String, Object> ctx = createScriptContext(cfg);
		this.script = Script.compile(script, ctx);
	}

	private Map<String, Object> createScriptContext(DynamicObject cfg) {
		Map<String, Object> ctx = IscApicUtil.getResource(cfg);
		// Resources go in first, then the functions, then the field entries, so a field name equal
		// to a resource alias or function name replaces it in the compile context.
		ctx.put(INVOKE_API.name(), INVOKE_API);
		ctx.put(EXECUTE_UPDATE.name(), EXECUTE_UPDATE);
		ctx.put(EXECUTE_BATCH.name(), EXECUTE_BATCH);
		ctx.put(INVOKE_MICRO_SERVICE.name(), INVOKE_MICRO_SERVICE);
        ctx.put(INVOKE_MICRO_SERVICE_2.name(), INVOKE_MICRO_SERVICE_2);
        ctx.put(EXECUTE_SERVICE_FLOW.name(), EXECUTE_SERVICE_FLOW);
        ctx.put(CALL_OPEN_API_SDK_SERVICE.name(), CALL_OPEN_API_SDK_SERVICE);
		ctx.put(QUERY_OPEN_API_SDK_SERVICE.name(), QUERY_OPEN_API_SDK_SERVICE);
		ctx.put(OPEN_API.name(), OPEN_API);
		ctx.put(EXECUTE_CALL.name(), EXECUTE_CALL);
		
		appendParams(ctx, inputs);
		appendParams(ctx, outputs);
		return ctx;
	}

	private void appendParams(Map<String, Object> ctx, IscApiParam inputs) {
		for (int i = 0; i < inputs.fieldCount(); i++) {
			String name = inputs.getField(i).getName();
			// Every input and output name gets an entry built by Reference.create rather than an
			// actual value; the values are supplied by the runtime context.
			ctx.put(name, Reference.create(name));
		}
	}

	public Script getScript() {
		return script;
	}

	public static ScriptApiMeta get(long id) {
		return CacheableObjectManager.get(ScriptApiMeta.class, id);
	}

	public static ScriptApiMeta getByNumber(String number) {
		return CacheableObjectManager.getByNumber(ScriptApiMeta.class, number);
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
		Map<String, Object> ctx = getInputs().narrow(params);
		// narrow may return null; an empty map then gives the script somewhere to store variables.
		if (ctx == null) {
			ctx = new HashMap<String, Object>(16);
		}
		long start = System.currentTimeMillis();
		try {
			DynamicObject cfg = getDynamicObject();
			// The license flag is pushed before eval and popped in a finally, so the
			// ConnectionManager stack stays balanced even if the script throws.
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
			try {
				script.eval(new ScriptApiContext(ctx));
			} finally {
				ConnectionManager.popResLicense();
			}
			// Outputs are read from the same map the script wrote to, so an output field holds
			// whatever the script assigned, or an input value with the same name.
			return getResult(ctx);
		} finally {
			// Consumption is recorded and the web context cleared whether or not the script
			// succeeded. setWebContext must therefore be called on the same thread before each
			// invoke.
			IscConsumeInfo.recordOnce(start, getDynamicObject(), "【API脚本】");
			WEB_CONTEXT.remove();
		}
	}

	public static void setWebContext(WebApiContext ctx) {
		WEB_CONTEXT.set(ctx);
	}

	public static void removeWebContext() {
		WEB_CONTEXT.remove();
	}

	private Object getResult(Map<String, Object> ctx) {
		IscApiParam output = getOutputs();
		// Example: with no output fields the result is null, one field "x" returns just the value
		// of x, and fields "a" and "b" return a LinkedHashMap {a, b} in declared order.
		switch (output.fieldCount()) {
		case 0:
			return null;
		case 1:
			return getSingleValue(ctx, output.getField(0));
		default:
			return getMultiValues(ctx, output);
		}
	}

	private Object getMultiValues(Map<String, Object> ctx, IscApiParam output) {
		Map<String, Object> result = new LinkedHashMap<String, Object>(output.fieldCount());
		final int count = output.fieldCount();
		for (int i = 0; i < count; i++) {
			IscApiParam.Field field = output.getField(i);
			Object value = getSingleValue(ctx, field);
			result.put(field.getName(), value);
		}
		return result;
	}

	private Object getSingleValue(Map<String, Object> ctx, IscApiParam.Field field) {
		Object value = ctx.get(field.getName());
		return field.narrow(value);
	}

	/**
	 * Lookups check the params map first, so a script variable named "#request" or "#params"
	 * shadows the built-in meaning. A key stored with a null value falls through to the built-in
	 * names and then returns null.
	 */
	private static class ScriptApiContext implements Context {

		private Map<String, Object> params;

		private ScriptApiContext(Map<String, Object> params) {
			this.params = params;
		}

		@Override
		public Object get(String property) {
			Object value = params.get(property);
			if (value != null) {
				return value;
			}
			if ("#request".equals(property)) {
				return WEB_CONTEXT.get();
			}
			if ("#params".equals(property)) {
				return params;
			}
			return null;
		}

		@Override
		public boolean set(String property, Object value) {
			// Every write lands in the shared map that getResult later reads, and it always
			// reports success.
			params.put(property, value);
			return true;
		}

		@Override
		public boolean contains(String property) {
			// Both built-in names always count as present, even when no web context was set.
			if (params.containsKey(property)) {
				return true;
			}
			if ("#request".equals(property)) {
				return true;
			}
			if ("#params".equals(property)) {
				return true;
			}
			return false;
		}
	}
}
