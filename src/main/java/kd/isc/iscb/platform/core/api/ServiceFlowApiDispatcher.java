/*
 * Exposes service-flow APIs through a web API plugin and a static handle method. doCustomService
 * takes apiNumber and caller from the query string and the body as data. handle opens an
 * invocation log, runs the checks and the flow inside a trace, closes the log, and wraps the
 * output or exception into an ApiResult. A synchronous call returns the instance id with named
 * output variables, while an asynchronous call returns only the started instance id. Loading the
 * class also registers, if absent, an OpenAPI service whose plugin forwards service-flow output.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.cache.data.ServiceFlowApi;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceFlowApiDispatcher implements IBillWebApiPlugin {

	private static final Log LOG = LogFactory.getLog(ServiceFlowApiDispatcher.class);
	private static final String API_NUMBER = "apiNumber";
	private static final String CALLER = "caller";
	private static final String ISC_APIC_BY_SF = "isc_apic_by_sf";

	static {
		try {
			registerApiService();
		} catch (Exception e) {
			LOG.warn("init ServiceFlowOutput api dispatcher failed." + e);
		}
	}

	public static ApiResult handle(final String apiNumber, final String caller, final Map<String, Object> data) {
		final DynamicObject api = ServiceFlowApi.getByNumber(D.s(apiNumber));

		final DynamicObject log = IscApicUtil.invokeBegin(api, ISC_APIC_BY_SF, caller, data);

		// Unlike the microservice dispatcher, exceptions here end as a failed ApiResult, after
		// being recorded on the log, instead of being rethrown.
		try {
			Object output;
			if (log == null) {
				output = TraceStack.run(TraceType.EXE_APIF, ISC_APIC_BY_SF + "/" + apiNumber, api.getLong("id"), new TraceTask() {
					public Object invoke() {
						return invokeApi(caller, data, api);
					}
				});
			} else {
				output = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
					public Object invoke() {
						return invokeApi(caller, data, api);
					}
				});
			}
			IscApicUtil.invokeEnd(log, output,api);
			return ApiResult.success(output);
		} catch (Exception ex) {
			IscApicUtil.invokeEnd(log, ex,api);
			return IscApiResult.ex(ex);
		}
	}

	/**
	 * Checks run before the flow is touched: trace switch, API enable flag, caller, flow
	 * definition enabled, flow released; only then is the released flow id resolved from the
	 * definition id.
	 */
	private static Map<String, Object> invokeApi(String caller, Map<String, Object> data, DynamicObject api) {
		TraceUtil.checkDisableTrace(api);
		checkApiEnabled(api);
		IscApicUtil.checkCaller(api, ISC_APIC_BY_SF, caller);
		
		long defineId = api.getLong("service_flow_id");
		checkServiceFlowEnabled(defineId);
		checkServiceFlowReleased(api);
		long flowId = ServiceFlowParser.findReleasedFlowId(defineId);

		return getApiResult(data, api, flowId);
	}

	private static void checkApiEnabled(DynamicObject api) {
		// Only the literal "0" blocks the API; any other stored value passes.
		checkApi(api.getString("number"), "0".equals(api.get("enable")), " 服务流程API已禁用，禁止访问。");
	}

	private static Map<String, Object> getApiResult(Map<String, Object> data, DynamicObject api, long flowId) {
		// The pool is disposed in finally, so every call pairs one create with one dispose even
		// when the flow throws.
		DataSourceResource.createConnectionPool();
		try {
			boolean isAsyn = api.getBoolean("asyn");

			Map<String, Object> output;
			if (isAsyn) {
				// Asynchronous mode rejects no_proc_inst, and its output is nothing but the
				// started instance id.
				checkAsynAndWithoutProcInst(api);
				output = getAsynOutputData(data, flowId);
			} else {
				Pair<Long, Object[]> pair = executeServiceFlow(data, api, flowId);
				output = getOutput(flowId, pair);
			}
			return output;
		} finally {
			DataSourceResource.disposeConnectionPool();
		}
	}

	/**
	 * Result shape is {"id": instance id, "output": {variable name: value}}.
	 */
	public static Map<String, Object> getOutput(long flowId, Pair<Long, Object[]> pair) {
		Map<String,Object> outVar = getSyncOutputVar(flowId, pair);
		return getSyncOutputData(pair, outVar);
	}

	public static Map<String, Object> getSyncOutputData(Pair<Long, Object[]> pair, Map<String,Object> outVar) {
		Map<String, Object> output = new HashMap<String, Object>(2);
		output.put("id", pair.getKey());
		output.put("output", outVar);
		return output;
	}

	private static Map<String, Object> getAsynOutputData(Map<String, Object> data, long flowId) {
		long procInst = ServiceFlowEngine.createAndStart(flowId, getInputs(data, flowId).toArray());
		Map<String, Object> output = new HashMap<String, Object>(1);
		output.put("id", procInst);
		return output;
	}

	private static void checkAsynAndWithoutProcInst(DynamicObject api) {
		checkApi(api.getString("number"), api.getBoolean("no_proc_inst"), "的服务流程API在异步模式下不允许打开无实例模式。");
	}

	private static Map<String, Object> getSyncOutputVar(long flowId, Pair<Long, Object[]> pair) {
		List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();

		Map<String, Object> outVar = new LinkedHashMap<String, Object>();

		// A null value array means the flow did not finish in this call, so a state message
		// replaces the variables. Otherwise values pair with output variables by position, e.g.
		// variables [a, b] and values [1, 2] give {a=1, b=2}, kept in declared order.
		if (pair.getValue() == null) {
			outVar.put("state", "流程未结束，请检查流程中是否包含时间等待节点或在节点上启用了错误时自动重试特性。");
		} else {
			for (int i = 0; i < variables.size(); i++) {
				outVar.put(variables.get(i).getName(), ((Object[]) pair.getValue())[i]);
			}
		}
		return outVar;
	}

	private static Pair<Long, Object[]> executeServiceFlow(final Map<String, Object> data, final DynamicObject api, final long flowId) {
		boolean withoutProcInst = api.getBoolean("no_proc_inst");
		List<Object> inputs = getInputs(data, flowId);
		return executeServiceFlow(flowId, inputs, withoutProcInst);
	}

	public static Pair<Long, Object[]> executeServiceFlow(long flowId, List<Object> inputs, boolean withoutProcInst) {
		// Without an instance, the id half of the pair is 0; otherwise createAndExecute supplies
		// both id and values.
		if (withoutProcInst) {
			Object[] result = ServiceFlowEngine.executeWithoutProcInst(flowId, inputs.toArray(), Collections.emptyMap());
			return new Pair(0L, result);
		} else {
			return ServiceFlowEngine.createAndExecute(flowId, inputs.toArray(), Collections.emptyMap());
		}
	}

	/**
	 * Inputs follow the flow's input variables in declaration order; a variable missing from data
	 * gets null, and extra keys in data are ignored.
	 */
	private static List<Object> getInputs(Map<String, Object> data, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		List<? extends Variable> vars = flow.getInputVariables();
		List<Object> inputs = new ArrayList<Object>(vars.size());
		for (Variable v : vars) {
			inputs.add(data.get(v.getName()));
		}
		return inputs;
	}

	private static void checkServiceFlowReleased(DynamicObject api) {
		long flowId = api.getLong("service_flow_id");
		DynamicObject flow = ServiceFlow.get(flowId);
		if (!flow.getBoolean("is_released")) {
			throw new IllegalArgumentException("编码是" + flow.getString("number") + "未发布，请先发布服务流程。");
		}
	}

	private static void checkServiceFlowEnabled(long defineId) {
		DynamicObject flow = ServiceFlow.get(defineId);
		// A disabled flow only blocks the call when enable control is switched on in the app
		// parameters.
		if (!flow.getBoolean("enable") && AppParameterServiceHelper.isEnableControl()) {
			throw new KDBizException("编码为：" + flow.getString("number") + "的服务流程未启用.");
		}
	}

	/**
	 * Throws when the flag is true, with the API number placed between a fixed prefix and the
	 * given suffix.
	 */
	private static void checkApi(Object apiNumber, boolean equals, String s) {
		if (equals) {
			throw new IscBizException(
					"编码是" + apiNumber + s);
		}
	}

	/**
	 * 注册服务流程API输出结果转发的OpenAPI服务
	 */
	public static void registerApiService() {
		QFilter filter = new QFilter("number", "=", "SFApiOutputDispatcher");
		DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[] { filter });
		if (svc != null) {
			return;
		}
		svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");

		svc.set("number", "SFApiOutputDispatcher");
		svc.set("name", "服务流程API输出结果转发");
		svc.set("appid", "TV3/VDJ86RC");
		svc.set("apiservicetype", 2);
		svc.set("enable", 1);
		svc.set("status", "C");
		svc.set("urlformat", "/app/iscb/SFApiOutputDispatcher");
		svc.set("reqtype", 0);
		svc.set("httpmethod", 1);
		svc.set("contenttype", 0);
		svc.set("creator", 1);
		svc.set("createtime", new Timestamp(System.currentTimeMillis()));
		svc.set("modifier", 1);
		svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
		// The description is set only when the entity type defines that property, so saving still
		// works on types without it.
		if (svc.getDataEntityType().getProperties().get("discription") != null) {
			svc.set("discription", "服务流程API输出结果转发");
		}
		String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.ServiceFlowApiOutputDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
		ExecutionData.execute(svc, "save");
	}

	/**
	 * The query string must contain apiNumber, or IscBizException is thrown; caller may be absent,
	 * and a missing body becomes an empty map.
	 */
	public ApiResult doCustomService(WebApiContext ctx) {
		Map<String, Object> data = getStringData(ctx);
		Map<String, Object> query = getStringQuery(ctx);
		String apiNumber = D.s(query.get(API_NUMBER));
		String caller = D.s(query.get(CALLER));
		return handle(apiNumber, caller, data);
	}

	private Map<String, Object> getStringQuery(WebApiContext ctx) {
		Map<String, Object> query = ctx.getQueryString();
		if (query == null || query.get(API_NUMBER) == null) {
			throw new IscBizException("apiNumber不能为空");
		}
		return query;
	}

	private Map<String, Object> getStringData(WebApiContext ctx) {
		Map<String, Object> data = ctx.getData();
		if (data == null) {
			data = new HashMap<String, Object>(1);
		}
		return data;
	}

	public String getVersion() {
		return "1.1";
	}

}
