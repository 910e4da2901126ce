/*
 * Streams records of one entity that match the given filters. The constructor counts the matches
 * and opens a data set holding only their ids. Each read takes the next id and loads the full
 * record with the requested fields, adding the file list when asked. read returns null once the
 * ids run out, and close releases the data set.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SelfObjectReader implements ObjectReader<Map<String, Object>> {

	private String entity;
	private DataSet rows;
	private int count;
	private Map<String, Object> requires;

	SelfObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys) {
		this.entity = entity;
		// This changes the caller's map: id is always added to the required fields so each loaded
		// record carries its key.
		requires.put("id", 1);
		this.requires = requires;
		ORM orm = ORM.create();
		this.count = orm.count("isc_retrievedata", entity, qFilters);
		this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys);
	}

	@Override
	public int getTotalCount() {
		return count;
	}

	@Override
	public Map<String, Object> read() {
		if (rows.hasNext()) {
			Object id = formatPkValue(rows.next().get("id"));
			return innerRead(id);
		}
		return null;
	}

	public Map<String, Object> innerRead(Object id) {
		if ("true".equals(System.getProperty("ISC_READ_NEW_TX"))) {// 只有ISC_READ_NEW_TX是true时，读单才开启新事务
			try (TXHandle tx = TX.requiresNew()) {
				return executeQuery(id);
			}
		} else {// 默认读单不开启新事务
			return executeQuery(id);
		}

	}

	private Map<String, Object> executeQuery(Object id) {
		Map<String, Object> src = DynamicObjectReader.read(entity, id, requires);
		// The $supports_file_copy key acts as a flag; only its presence matters, not its value.
		if (requires.containsKey("$supports_file_copy")) {
			List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entity, id);
			src.put("$file_list", attachmentList);
		}
		return src;
	}

	@Override
	public void close() {
		this.rows.close();
	}

	private static Object formatPkValue(Object id) {
		if (id == null) {
			throw new IscBizException("根据条件查询到主键为null！");
		} else {
			// Numeric keys become longs and all others strings, e.g. an Integer 42 becomes 42L; a
			// null key throws instead.
			if (id instanceof Number) {
				return D.l(id);
			} else {
				return D.s(id);
			}
		}
	}
}
