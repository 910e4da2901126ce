/*
 * Exposes a data copy schema to scripts. Calling the resource runs a whole copy: the schema's
 * declared parameters are filled by position from the arguments, and a DataCopyRunner executes the
 * copy. The primary keys of each successfully copied source and target record are collected into a
 * pair of lists. The same function object is also a property context offering pull, convert and
 * push sub-functions. Two thread-local slots keep the current thread's last successful source and
 * target records, and they are cleared at the start of each doDataCopy.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataCopySchemaResource extends Resource {
	private static final String PULL = "pull";
	private static final String CONVERT = "convert";
	private static final String PUSH="push";

	public DataCopySchemaResource(ResourceCategory category, long id, String name,String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new DataCopyFunction();
	}

	/**
	 * Implementing Context lets scripts write resource.pull and similar. The properties are
	 * read-only, because set always returns false.
	 */
	class DataCopyFunction implements NativeFunction, Context {
		@Override
        public Object call(ScriptContext ctx, Object[] args) {
			// The schema record is looked up by the resource id on every call.
			DynamicObject obj = DataCopySchema.get(getId());
			Map<String, Object> filter_params = prepareFilteParams(args, obj);
			DataCopyParam param = new DataCopyParam(obj, filter_params);
			return doDataCopy(param);
		}

		public String name() {
			return DataCopySchemaResource.this.name();
		}

		@Override
		public Object get(String property) {
			if (PULL.equals(property)) {
				return new PullFunction(getId());
			} else if (CONVERT.equals(property)) {
				return new ConvertFunction(getId());
			} else if(PUSH.equals(property)) {
				return new PushFunction(getId());
			} else {
				// An unknown property throws here, while contains simply returns false for it.
				throw new IscBizException("集成方案资源：" + name() + "不存在属性" + '"'
						+ property + '"');
			}

		}

		@Override
		public boolean set(String property, Object value) {
			return false;
		}

		@Override
		public boolean contains(String property) {
			if (PULL.equals(property)) {
				return true;
			} else if (CONVERT.equals(property)) {
				return true;
			} else if(PUSH.equals(property)){
				return true;
			}else {
				return false;
			}
		}
	}

	/**
	 * Returns (source ids, target ids) in collection order, so index i in both lists belongs to
	 * the same copied pair.
	 */
	public static Pair<List<Object>, List<Object>> doDataCopy(DataCopyParam param) {
		// Cleared first so that getLastSrc and getLastTar never report a record from an earlier
		// run on this thread; if no record succeeds, both stay null.
		resetThreadLocal();
		final List<Object> srcIds = new ArrayList<>();
		final List<Object> tarIds = new ArrayList<>();
		DataCopyRunner runner = new DataCopyRunner(param, createCollector(param, srcIds, tarIds));
		runner.run();
		return new Pair<>(srcIds, tarIds);
	}

	private static DataCopyRunner.Collector createCollector(final DataCopyParam param, final List<Object> srcIds,
			final List<Object> tarIds) {
		return new DataCopyRunner.Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable errorMsg) {
				// Failed records are skipped entirely: they add no ids and do not replace the last
				// records.
				if (errorMsg == null) {
					lastSrc.set(src);
					lastTar.set(tar);
					srcIds.add(src.get(param.getSourcePrimaryKey()));
					tarIds.add(tar.get(param.getTargetPrimaryKey()));
				}
			}
		};
	}

	private Map<String, Object> prepareFilteParams(Object[] args, DynamicObject obj) {
		DynamicObjectCollection c = obj.getDynamicObjectCollection("param_entries");
		checkArgs(args, obj, c);
		Map<String, Object> params = new HashMap<>(c.size());
		// index starts at -1 and is incremented before use, so the first entry takes args[0].
		// checkArgs has already made args.length equal the entry count.
		int index = -1;
		// Parameters are bound in param_entries order. For example, entries (org, date) with
		// arguments ("A", d) give {org=A, date=d}. If two entries share a name, the later one
		// wins.
		for (DynamicObject item : c) {
			String name = D.s(item.get("params_name"));
			index++;
			Object value = args[index];
			params.put(name, value);
		}
		return params;
	}

	private void checkArgs(Object[] args, DynamicObject obj, DynamicObjectCollection c) {
		// Because this check comes first, a schema with no parameter entries cannot be run
		// directly, even though the counts would match.
		if (args.length == 0) {
			throw new UnsupportedOperationException("没有用于调用集成方案（" + obj.get("number") + "）的参数！");
		}

		if (c.size() != args.length) {
			throw new UnsupportedOperationException(
					"集成方案（" + obj.get("number") + "）要求" + c.size() + "个参数值，实际提供了" + args.length + "个！");
		}
	}

	public static void resetThreadLocal() {
		lastSrc.remove();
		lastTar.remove();
	}

	public static Map<String, Object> getLastSrc() {
		return lastSrc.get();
	}

	public static Map<String, Object> getLastTar() {
		return lastTar.get();
	}

	/**
	 * Per-thread storage keeps concurrent copies on different threads from seeing each other's
	 * last records.
	 */
	private static final ThreadLocal<Map<String, Object>> lastSrc = new ThreadLocal<>();
	private static final ThreadLocal<Map<String, Object>> lastTar = new ThreadLocal<>();
}
