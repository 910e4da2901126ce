/*
 * Holds the source-side settings for reading data from an integration object, and serves them to
 * the copy run. The main constructor checks that the settings this object kind needs are present:
 * entities, tables and views need fields, filter and ordering; queries need call parameters;
 * structs need parameters and a retrieval script; other kinds are rejected. The shorter
 * constructors fill the unused settings with null. Getters for optional settings throw
 * IscBizException naming the object when the setting is absent, while the remaining features
 * return fixed empty or disabled values. The read limit may be set once.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.Script;

/**
 * 基础的数据复制提供者。
 * <p>
 * 通过预实现来简化其他复杂提供者的构建。
 * </p>
 */
public class DefaultDataCopyProvider extends AbstractDataCopyProvider {

	private Counter counter;
	private ConnectionWrapper cn;
	private Map<String, Object> params;
	private Map<String, Object> requires;
	private List<Map<String, Object>> filter;
	private List<Pair<String, String>> orderBy;
	private Script dataRetrieveScript;
	/**
	 * Integer.MAX_VALUE means no limit, and it also marks the limit as not yet set for
	 * setMaxCount.
	 */
	private int maxCount = Integer.MAX_VALUE;

	/**
	 * 通过表或实体初始化数据复制提供者。
	 * 
	 * @param meta               集成对象的基础信息
	 * @param cn                 获取数据的连接
	 * @param requires           获取字段的映射键值对
	 * @param filter             获取数据的过滤条件
	 * @param orderBy            返回数据的排序条件
	 * @param dataRetrieveScript 数据查询脚本
	 * @param params             表达式参数
	 * @param counter            执行计数器
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Pair<String, String>> orderBy, Script dataRetrieveScript,
			Map<String, Object> params, Counter counter) {
		super(meta);
		this.cn = cn;
		this.requires = requires;
		this.filter = filter;
		this.orderBy = orderBy;
		this.params = params;
		this.dataRetrieveScript = dataRetrieveScript;
		this.counter = counter;
		// The check runs after every field is assigned, since it tests them for null.
		checkConstructorArgs();
	}

	/**
	 * 通过表或实体初始化数据复制提供者。
	 * 
	 * @param meta               集成对象的基础信息
	 * @param cn                 获取数据的连接
	 * @param requires           获取字段的映射键值对
	 * @param filter             获取数据的过滤条件
	 * @param orderBy            返回数据的排序条件
	 * @param dataRetrieveScript 数据查询脚本
	 * @param params             表达式参数
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Pair<String, String>> orderBy, Script dataRetrieveScript,
			Map<String, Object> params) {
		// Callers without a counter get a new one per provider.
		this(meta, cn, requires, filter, orderBy, dataRetrieveScript, params, new Counter());
	}

	/**
	 * 检查构造方法的参数是否满足要求。
	 */
	private void checkConstructorArgs() {
		DynamicObject meta = getMeta();
		// For these three kinds the fields, filter and ordering must all be present, even if
		// empty.
		if (isEntity() || isTable() || isView()) {
			// 要有匹配字段
			if (requires == null || filter == null || orderBy == null) {
				throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number")
						+ "）”作为数据源时，必须提供取数字段、过滤条件、排序设置。");
			}
		} else if (isQuery()) {
			// 需要存在调用参数
			if (params == null) {
				throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”作为数据源时，必须提供调用参数。");
			}
		} else if (!isStruct()) {
			throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”不能作为数据源获取数据。");
		} else {
			// 需要调用参数和数据查询脚本
			if (params == null || dataRetrieveScript == null) {
				throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number")
						+ "）”作为数据源时，必须提供调用参数和数据查询脚本。");
			}
		}
	}

	/**
	 * 通过表或实体初始化，不提供数据查询脚本和调用参数。
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Pair<String, String>> orderBy) {
		// This passes null script and parameters, so it only validates for entity, table or view
		// objects.
		this(meta, cn, requires, filter, orderBy, null, null);
	}

	/**
	 * 构造Query类型的数据复制提供者。
	 * 
	 * @param meta   集成对象的基础信息
	 * @param cn     获取数据的连接
	 * @param params 传递的调用参数
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> params) {
		// Fields, filter, ordering and script are all null here, so only query objects pass
		// validation.
		this(meta, cn, null, null, null, null, params);
	}

	/**
	 * 构造Struct类型的数据复制提供者。
	 * 
	 * @param meta               集成对象的基础信息
	 * @param cn                 获取数据的连接
	 * @param dataRetrieveScript 数据查询脚本
	 * @param params             传递的调用参数
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Script dataRetrieveScript,
			Map<String, Object> params) {
		// Fields, filter and ordering are null here, so only struct objects pass validation.
		this(meta, cn, null, null, null, dataRetrieveScript, params);
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return cn;
	}

	@Override
	public Map<String, Object> getFilterParams() {
		if (params != null) {
			// Callers get a read-only view, so changes to the underlying parameter map would still
			// show through it.
			return Collections.unmodifiableMap(params);
		}
		// 提供该方法异常时的处理
		DynamicObject meta = getMeta();
		throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”获取数据需要需要环境提供参数。");
	}

	@Override
	public Map<String, Object> getSourceRequires() {
		if (requires != null) {
			// The copy keeps the iteration order of the supplied map, and callers can add or
			// remove keys without touching the stored settings.
			LinkedHashMap<String, Object> dup = new LinkedHashMap<String, Object>(requires.size());
			dup.putAll(requires);
			return dup;
		}
		// 提供该方法异常时的处理
		DynamicObject meta = getMeta();
		throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”获取数据需要需要环境提供结果字段设置。");
	}

	@Override
	public List<Map<String, Object>> prepareFilter() {
		if (filter != null) {
			// 如果提供了过滤机制，则复制其结果
			return new ArrayList<Map<String, Object>>(filter);
		}
		// 未提供过滤条件时报错
		DynamicObject meta = getMeta();
		throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”获取数据需要需要环境提供数据过滤条件。");
	}

	@Override
	public List<Pair<String, String>> getOrderBy() {
		if (orderBy != null) {
			return Collections.unmodifiableList(orderBy);
		}
		// 未提供排序条件时报错
		DynamicObject meta = getMeta();
		throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”获取数据需要需要环境提供数据排序条件。");
	}

	@Override
	public Counter getCounter() {
		return counter;
	}

	@Override
	public Pair<String, String> getTaskNumber() {
		DynamicObject meta = getMeta(); // 获取数据复制的元数据
		// The key is the fixed label "meta_number", and the value is the object's number.
		return new Pair<String, String>("meta_number", meta.getString("number")); // 返回元数据的编码
	}

	@Override
	public SourceDataDecorator getSourceDataDecorator() {
		return null;
	}

	@Override
	public Object getPushedData() {
		return null;
	}

	@Override
	public Script getReaderScript() {
		return null;
	}

	@Override
	// 返回数据查询脚本。如果存在提供的数据查询脚本，则直接返回；
	// 否则，抛出异常。
	public Script getSrcDataRetrieveScript() {
		if (dataRetrieveScript != null) {
			return dataRetrieveScript;
		}
		DynamicObject meta = getMeta();
		throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”获取数据需要需要环境提供数据查询脚本。");
	}

	@Override
	// 检查是否支持文件复制。
	public boolean supportsFileCopy() {
		return false;
	}

	@Override
	public String getSourceTsField() {
		return null;
	}

	@Override
	// 用于检查是否配置了源时间戳。
	public boolean hasConfigSourceTsField() {
		return false;
	}

	@Override
	// 返回执行Id。
	public String getExecutionId() {
		return null;
	}

	@Override
	// 返回源引用表。
	public Map<String, Pair<Schema, String>> getSourceRefTables() {
		return new HashMap<String, Pair<Schema, String>>();
	}

	@Override
	// 返回源条目表。
	public Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
		return new HashMap<String, Triple<Schema, String, String>>();
	}

	@Override
	// 获取最大计数。
	public int getMaxCount() {
		return maxCount;
	}

	// 设置最大计数，只能设置一次。
	public void setMaxCount(int max) {
		// For example, setMaxCount(500) is stored, and a second call then throws, quoting 500.
		// Setting Integer.MAX_VALUE itself leaves the limit settable again.
		if (maxCount == Integer.MAX_VALUE) {
			maxCount = max;
		} else {
			throw new IscBizException("允许读取的最大行数已设置为（" + maxCount + "），不可改写。");
		}
	}
}
