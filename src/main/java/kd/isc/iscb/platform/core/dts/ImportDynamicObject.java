/*
 * Reads exported objects, one JSON object per line, and saves each one as a business entity.
 * importObject handles every line: it strips the $ metadata keys and runs the entity's optional
 * pre, post and after-save handlers around a save. It skips ignored entities, reference objects
 * that already exist, and values that would duplicate another record. asyncImportSchemas also
 * checks that every non-reference object in a file belongs to the expected entity, and reports
 * progress per file to a page cache.
 */
package kd.isc.iscb.platform.core.dts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandler;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;
import kd.isc.iscb.platform.core.dts.handler.PostHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandlerFactory;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入 ExportDynamicObject 导出的对象: 每行一个 JSON 对象 ($id, $entityname, $isref 及各字段),
 * 引用对象在前. 已存在的引用对象不覆盖.
 */
public class ImportDynamicObject {

	public static void innerImport(String jsonLine) {
		importObject(jsonLine);
	}

	public static void innerImport(List<String> jsonLines) {
		for (String line : jsonLines) {
			importObject(line);
		}
	}

	public static void innerImport(InputStream dtsFile) {
		try {
			// An IOException from reading is rethrown unchecked through D.e.
			innerImport(readLines(dtsFile));
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * 导入上传的 dts 文件, 文件的主对象必须属于 entity; 进度及错误写入页面缓存
	 */
	public static void asyncImportSchemas(String pageId, List<String> fileUrls, String entity) {
		PageCache pageCache = new PageCache(pageId);
		TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
		int total = fileUrls.size();
		for (int i = 0; i < total; i++) {
			// Files are processed in order. The first failure is recorded in the progress and
			// stops the run, leaving earlier files imported and later files untouched.
			try (InputStream in = files.getInputStream(fileUrls.get(i))) {
				List<String> lines = readLines(in);
				// The whole file is checked before any line is imported, so a file holding a wrong
				// object type imports nothing.
				checkEntity(lines, entity);
				innerImport(lines);
				ExportAndImportFormUtil.refreshProgress(pageCache, total, i, null);
			} catch (Throwable e) {
				ExportAndImportFormUtil.refreshProgress(pageCache, total, i, e);
				return;
			}
		}
		// The completion text is set only when every file went through without error.
		pageCache.put("text", "导入完成");
	}

	/**
	 * 导入时保存所用的操作选项: 忽略警告和交互提示
	 */
	public static OperateOption getOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		return option;
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			// Blank lines are dropped so they never reach the JSON parser.
			if (!line.trim().isEmpty()) {
				lines.add(line);
			}
		}
		return lines;
	}

	@SuppressWarnings("unchecked")
	private static void checkEntity(List<String> lines, String entity) throws IllegalImportException {
		if (lines.isEmpty()) {
			throw new IllegalImportException("文件内容为空。");
		}
		for (String line : lines) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(line);
			String name = D.s(map.get("$entityname"));
			// Reference objects may belong to any entity; every other line must name exactly the
			// expected entity.
			if (!D.x(map.get("$isref")) && !entity.equals(name)) {
				throw new IllegalImportException("文件中的对象类型为" + name + "，而不是" + entity + "，不能导入。");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void importObject(String json) {
		Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
		// The $ keys are removed from the map so that they are not later applied as field values.
		String entity = D.s(map.remove("$entityname"));
		Object id = map.remove("$id");
		boolean isRef = D.x(map.remove("$isref"));
		// Lines with no entity name, or whose entity is on the ignored list, are skipped silently.
		if (entity == null || EntityAndFieldsFilter.getIgnoredRefSet().contains(entity)) {
			return;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		PreHandler preHandler = PreHandlerFactory.get(entity);
		if (preHandler != null) {
			preHandler.handle(map, type);
		}
		// $id takes precedence over the id field, and the value is cast to the entity's id type. A
		// null key means the object is always created as new.
		Object pk = RetrieveData.cast(type, "id", id != null ? id : map.get("id"));
		boolean exists = pk != null && QueryServiceHelper.exists(entity, pk);
		// This groups as (exists && isRef) || isRepeated: an existing reference object is left as
		// it is, and a duplicate by checked fields is skipped whether or not it exists.
		if (exists && isRef || isRepeated(entity, pk, map)) {
			return;
		}
		DynamicObject obj;
		if (exists) {
			// An existing object is loaded and its fields are overwritten. The pre-handler is
			// called a second time, now with the loaded object.
			obj = BusinessDataServiceHelper.loadSingle(pk, entity);
			if (preHandler != null) {
				preHandler.handle(obj);
			}
		} else {
			obj = BusinessDataServiceHelper.newDynamicObject(entity);
			if (pk != null) {
				// A new object takes the exported key instead of a generated one.
				obj.set("id", pk);
			}
		}
		// id is removed so that the field copy cannot change the key already set on the object.
		map.remove("id");
		DynamicObjectUtil.setDynamicObjectValues(obj, type.getProperties(), map);
		postHandle(entity, obj);
		// The save result is passed to CommonUtil.check, and the after-save handler runs only once
		// that call returns.
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { obj }, getOption()));
		AfterSaveHandler afterSave = AfterSaveHandlerFactory.get(entity);
		if (afterSave != null) {
			afterSave.handle(obj);
		}
	}

	/**
	 * 对于不允许重复的实体, 已有其他记录的校验字段值相同时不导入
	 */
	private static boolean isRepeated(String entity, Object pk, Map<String, Object> map) {
		Set<String> fields = EntityAndFieldsFilter.getIgnoredRepeatEntityMap().get(entity);
		if (fields == null) {
			return false;
		}
		for (String field : fields) {
			Object value = map.get(field);
			if (value instanceof Map) {
				// Multilingual values are compared by their zh_CN text.
				value = ((Map<?, ?>) value).get("zh_CN");
			}
			if (value == null) {
				continue;
			}
			QFilter filter = new QFilter(field, "=", value);
			// The record being imported is excluded by its key. For example, a name already held
			// by id 5 stops the import of id 7 but not a re-import of id 5.
			if (pk != null) {
				filter = filter.and(new QFilter("id", "!=", pk));
			}
			if (QueryServiceHelper.exists(entity, new QFilter[] { filter })) {
				return true;
			}
		}
		return false;
	}

	private static void postHandle(String entity, DynamicObject obj) {
		String handler = PostHandlerFactory.getHandler(entity);
		if (handler == null) {
			return;
		}
		// The handler class is loaded by name and built with its no-argument constructor for each
		// object. Reflective failures are wrapped with the entity and class name.
		try {
			((PostHandler) Class.forName(handler).getDeclaredConstructor().newInstance()).handle(obj);
		} catch (ReflectiveOperationException e) {
			throw new IscBizException("导入" + entity + "的后处理失败：" + handler, e);
		}
	}
}
