/*
 * Compiles a script so it can call user-defined functions stored as entry rows of a business
 * record. Each row gives a function number and points to an isc_custom_function record. That
 * record's script is compiled into a CustomFunction and registered in the compile context under
 * the row's number. At call time the function maps positional arguments onto its declared
 * parameter names, evaluates its own script against that map, and reads its declared result names
 * back out of the same map. transDataType converts both the arguments and the results by their
 * declared type names.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CustomFunctionApplier {

	static {
		// Runs once when the class is first loaded, so it happens before any compile call made
		// through this class.
		Functions.init();
	}

	public static Script compileWithCustomFunctions(String srcScript, DynamicObject obj, String entryName) {
		DynamicObjectCollection functionEntry = obj.getDynamicObjectCollection(entryName);
		// With no function rows, the script is compiled without a context and no custom names are
		// registered.
		if (functionEntry.isEmpty()) {
			return Script.compile(srcScript);
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		for (DynamicObject entry : functionEntry) {
			CustomFunction customFunction = buildCustomFunction(entry);
			// A row lacking either a function number or a function reference yields null and is
			// skipped rather than failing the compile.
			if (customFunction == null) {
				continue;
			}
			// Rows sharing a function number overwrite each other in the HashMap, so the last row
			// in entry order wins.
			ctx.put(customFunction.name(), customFunction);
		}
		return Script.compile(srcScript, ctx);
	}

	public static Script compileWithCustomFunctions(String srcScript, Object pkValue, String entityName, String entryName) {
		// Loads only the listed fields of the record and then delegates to the overload above.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, entityName, "id,custom_function,function_number");
		return compileWithCustomFunctions(srcScript, obj, entryName);
	}

	private static CustomFunction buildCustomFunction(DynamicObject dynamicObject) {
		String fnName = dynamicObject.getString("function_number");
		Object fnId = dynamicObject.get("custom_function_id");

		if (fnName != null && fnId != null) {
			// Each valid row does its own load, so a record with n function rows costs n loads at
			// compile time.
			DynamicObject functionObj = BusinessDataServiceHelper.loadSingle(fnId, "isc_custom_function", "script_jst_tag,function_name,result_name,function_type,result_type");
			// Parameter and result entries keep their row order, and that order later decides
			// which argument fills which parameter.
			return new CustomFunction(
					functionObj.getString("script_jst_tag")
					, fnName
					, getEntryFields(functionObj, "function_entries", "function_name", "function_type")
					, getEntryFields(functionObj, "result_entries", "result_name", "result_type")
			);
		}
		return null;
	}

	private static LinkedHashMap<String, String> getEntryFields(DynamicObject obj, String entryName, String field, String type) {
		DynamicObjectCollection collection = obj.getDynamicObjectCollection(entryName);
		// A LinkedHashMap keeps row order; a repeated name keeps its first position but takes the
		// type of the last such row.
		LinkedHashMap<String, String> re = new LinkedHashMap<String, String>(collection.size());
		for (DynamicObject dynamicObject : collection) {
			re.put(dynamicObject.getString(field), dynamicObject.getString(type));
		}
		return re;
	}

	static class CustomFunction implements NativeFunction {

		private Script script;
		private String functionName;
		private LinkedHashMap<String, String> paramMap;
		private LinkedHashMap<String, String> resultMap;

		private CustomFunction(String script, String functionName, LinkedHashMap<String, String> paramMap, LinkedHashMap<String, String> resultMap) {
			// The function body is compiled once here and reused on every call.
			this.script = Script.compile(script);
			this.functionName = functionName;
			this.paramMap = paramMap;
			this.resultMap = resultMap;
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {

			Map<String, Object> params = buildParams(args);

			// The same map serves as the evaluation scope and as the source that getResult reads,
			// so results come back only through variables left in params.
			this.script.eval(params);

			return getResult(params);
		}

		private Map<String, Object> buildParams(Object[] args) {
			Map<String, Object> params = new HashMap<String, Object>();
			Iterator<Entry<String, String>> it = paramMap.entrySet().iterator();
			// Parameters are paired with arguments by position and i advances only when an
			// argument is used. For example, with params a,b,c and args [1,2], a=1, b=2 and c is
			// absent from the map; extra args beyond the declared parameters are ignored.
			for (int i = 0; it.hasNext(); ) {
				Entry<String, String> entry = it.next();
				if (i < args.length) {
					params.put(entry.getKey(), transDataType(entry.getValue(), args[i++]));
				}
			}
			return params;
		}

		private Object getResult(Map<String, Object> params) {
			// With no result names the call returns null, with one it returns the bare converted
			// value, and with two or more it returns a list in declared order, e.g. results x,y
			// give [x, y].
			switch (resultMap.size()) {
				case 0:
					return null;
				case 1: {
					Object re = null;
					for (Entry<String, String> entry : resultMap.entrySet()) {
						re = transDataType(entry.getValue(), params.get(entry.getKey()));
					}
					return re;
				}
				default: {
					List<Object> re = new ArrayList<Object>(resultMap.size());
					for (Entry<String, String> entry : resultMap.entrySet()) {
						re.add(transDataType(entry.getValue(), params.get(entry.getKey())));
					}
					return re;
				}
			}
		}

		@Override
		public String name() {
			return this.functionName;
		}

	}

	/**
	 * 转换参数类型
	 */
	public static Object transDataType(Object param_type, Object param_value) {
		// Matching is on exact lowercase names; an unknown or null type name falls through to the
		// last branch and the value is returned unchanged.
		if ("string".equals(param_type)) {
			return D.s(param_value);
		} else if ("integer".equals(param_type)) {
			return D.i(param_value);
		} else if ("decimal".equals(param_type)) {
			return D.n(param_value);
		} else if ("datetime".equals(param_type)) {
			return D.t(param_value);
		} else if ("boolean".equals(param_type)) {
			return D.x(param_value);
		} else {
			return param_value; //自动类型
		}

	}
}
