/*
 * Dispatches a service flow's API node to one of five API kinds. Each constant loads its metadata
 * by id and either invokes it with an input map and a caller name, or lists its input and output
 * parameters. Three private names helpers turn the different metadata shapes into ordered maps
 * keyed by parameter name, with the title, the data type or the whole row as the value.
 */
package kd.isc.iscb.platform.core.sf.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.MicroServiceApiDispatcher;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.misc.Pair;

/** The kinds of API an API node of a service flow calls; the names are those of the resource categories. */
public enum ApiResourceType {
	ISC_APIC_SCRIPT {
		// Script APIs and external APIs both go through IscApicUtil with their own meta and pass
		// the caller on.
		@Override
		public Object invoke(long id, Map<String, Object> data, String caller) {
			return IscApicUtil.invoke(ScriptApiMeta.get(id), data, caller);
		}

		@Override
		public Map<String, Object> getInputNames(long id) {
			return names(ScriptApiMeta.get(id).getInputs());
		}

		@Override
		public Map<String, Object> getOutputNames(long id) {
			return names(ScriptApiMeta.get(id).getOutputs());
		}
	},
	ISC_APIC_FOR_EXTERNAL_API {
		@Override
		public Object invoke(long id, Map<String, Object> data, String caller) {
			return IscApicUtil.invoke(ExternalApiMeta.get(id), data, caller);
		}

		@Override
		public Map<String, Object> getInputNames(long id) {
			return names(ExternalApiMeta.get(id).getInputs());
		}

		@Override
		public Map<String, Object> getOutputNames(long id) {
			return names(ExternalApiMeta.get(id).getOutputs());
		}
	},
	ISC_APIC_MSERVICE {
		@Override
		public Object invoke(long id, Map<String, Object> data, String caller) {
			return MicroServiceApiDispatcher.execute(MicroServiceApi.getSchema(id), data, caller);
		}

		@Override
		public Map<String, Object> getInputNames(long id) {
			// Parameters are read from the inputs and outputs collections by their field columns,
			// and each whole row is kept as the value.
			return names(MicroServiceApi.get(id).getDynamicObjectCollection("inputs"), "input_field");
		}

		@Override
		public Map<String, Object> getOutputNames(long id) {
			return names(MicroServiceApi.get(id).getDynamicObjectCollection("outputs"), "output_field");
		}
	},
	ISC_APIC_WEBAPI {
		@Override
		public Object invoke(long id, Map<String, Object> data, String caller) {
			// Web API calls and custom function calls take only the data; the caller argument is
			// not used by either.
			return WebApiDispatcher.execute(WebApi.get(id), data);
		}

		@Override
		public Map<String, Object> getInputNames(long id) {
			// Only top-level body parameters are listed, because nested rows are filtered out by
			// pid.
			return names(WebApi.get(id).getCfg().getDynamicObjectCollection("web_req_body"), "req_b_param_name");
		}

		@Override
		public Map<String, Object> getOutputNames(long id) {
			return names(WebApi.get(id).getCfg().getDynamicObjectCollection("web_resp_body"), "resp_b_param_name");
		}
	},
	ISC_CUSTOM_FUNCTION {
		@Override
		public Object invoke(long id, Map<String, Object> data, String caller) {
			return ScriptFunctionManager.getFunction(id).execute(data);
		}

		@Override
		public Map<String, Object> getInputNames(long id) {
			return names(ScriptFunctionManager.getFunction(id).getInputs());
		}

		@Override
		public Map<String, Object> getOutputNames(long id) {
			return names(ScriptFunctionManager.getFunction(id).getOutputs());
		}
	};

	/** The API node's func_type, the name of a resource category in any case. */
	public static ApiResourceType getApiResource(String entityType) {
		// Upper-casing with the English locale keeps the lookup independent of the default locale.
		// "isc_apic_webapi" maps to ISC_APIC_WEBAPI, and an unknown name throws
		// IllegalArgumentException from valueOf.
		return valueOf(entityType.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Returns whatever the underlying dispatcher or function returns.
	 */
	public abstract Object invoke(long id, Map<String, Object> data, String caller);

	/** The API's input parameter names (keys). */
	public abstract Map<String, Object> getInputNames(long id);

	/**
	 * Same key shape as getInputNames, but for the output parameters.
	 */
	public abstract Map<String, Object> getOutputNames(long id);

	/**
	 * Maps field names to titles in field order; a repeated name keeps the last title.
	 */
	private static Map<String, Object> names(IscApiParam param) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (IscApiParam.Field f : param.getFields()) {
			map.put(f.getName(), f.getTitle());
		}
		return map;
	}

	/**
	 * Maps names to their data types, in list order.
	 */
	private static Map<String, Object> names(List<Pair<String, DataType>> params) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Pair<String, DataType> p : params) {
			map.put(p.getA(), p.getB());
		}
		return map;
	}

	/** Top-level rows only (web API bodies nest rows through pid). */
	private static Map<String, Object> names(Collection<DynamicObject> rows, String field) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (DynamicObject row : rows) {
			// Rows without a pid property are all kept; otherwise only rows with pid 0 are kept,
			// so a field nested under the row with id 5 has pid 5 and is dropped.
			if (!row.containsProperty("pid") || D.l(row.get("pid")) == 0) {
				map.put(row.getString(field), row);
			}
		}
		return map;
	}
}
