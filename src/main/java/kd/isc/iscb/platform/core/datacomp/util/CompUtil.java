/*
 * Static helpers for data comparison. They turn DataRow results into plain maps and build filter
 * condition lists as maps keyed filter_left_bracket, filter_column, filter_compare, filter_value,
 * filter_right_bracket and filter_link. They also strip the $pk and $id entries before rows go to
 * DataCompTask.saveErrorLog, and check a row for the ignore tag. batchFilter makes one "in"
 * condition over a whole buffer of pairs, while assignTarCandidateKey makes one "=" condition per
 * candidate key for a single source row.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class CompUtil {
	
	/**
	 * Map key under which a row's ignore marker is stored; it is read only through isIgnored.
	 */
	private static final String IGNORE_TAG = "#_IGNORE_TAG";

	/**
	 * 将DataRow转换成Map
	 * @param data
	 * @return
	 */
	public static Map<String, Object> dataRow2Map(Map<String, Object> data){
		// Only a DataRow is copied out through toMap; any other map, and null, is returned as the
		// same reference.
		if (data instanceof DataRow){
			data = ((DataRow)data).toMap();
		}
		return data;
	}

	/**
	 * Builds a single "in" condition on tarCandidateKey whose value lists each pair's target-side
	 * (B) key value in quotes, so two pairs with key values 7 and 8 give "['7','8']". The result
	 * is an immutable one-element list with an empty filter_link.
	 */
	public static List<Map<String, Object>> batchFilter(List<Pair<Map<String,Object>, Map<String, Object>>> buffer, String tarCandidateKey) {
		StringBuilder sb = new StringBuilder(buffer.size());
		sb.append('[');
		for (Pair<Map<String,Object>, Map<String, Object>> pair : buffer ){
			Map<String, Object> map = pair.getB();
			sb.append('\'');
			sb.append(map.get(tarCandidateKey));
			sb.append('\'');
			sb.append(',');
		}
		/** 删除最后的“,” */
		sb.delete(sb.length() - 1, sb.length());
		// The loop puts a comma after every value, and the delete just above drops the last one
		// before the closing bracket.
		sb.append(']');
		
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("filter_left_bracket", "");
		item.put("filter_column", tarCandidateKey);
		item.put("filter_compare", "in");
		item.put("filter_value", sb.toString());
		item.put("filter_right_bracket", "");
		item.put("filter_link", "");
		return Collections.singletonList(item);
	}
	
	/**
	 * 保存比对日志
	 * 
	 * @param input
	 * @param object
	 */
	public static void saveCompLogs(DataCompInput input, Object object,Map<Object, Map<String, Object>> expMap, ResultType type, Throwable e) {
		// A Map argument holds source rows keyed the same way as expMap, so each row is logged
		// with the expected target found under its key and no actual target.
		if (object instanceof Map){
			@SuppressWarnings("unchecked")
			Map<Object, Map<String, Object>> map = (Map<Object, Map<String, Object>>) object;
			for (Map.Entry<Object, Map<String, Object>> mapEntry : map.entrySet()) {
				Object key = mapEntry.getKey();
				Map<String, Object> srcMap = mapEntry.getValue();
				saveCompLog(input, srcMap, null, expMap.get(key), type, e);
			}
		} else if (object instanceof List){
			@SuppressWarnings("unchecked")
			List<Pair<Map<String,Object>, Map<String, Object>>> list = (List<Pair<Map<String,Object>, Map<String, Object>>>) object;
			for (Pair<Map<String,Object>, Map<String, Object>> mapMapPair : list) {
				Map<String, Object> srcMap = mapMapPair.getA();
				Map<String, Object> tarMap = mapMapPair.getB();
				saveCompLog(input, srcMap, null, tarMap, type, e);
			}
		}
	}

	/**
	 * 保存比对日志
	 * 
	 * @param input
	 * @param src
	 * @param tar
	 * @param expTar
	 */
	public static void saveCompLog(DataCompInput input, Map<String, Object> src, Map<String, Object> tar, Map<String, Object> expTar, ResultType type, Throwable e) {
		// The $pk and $id entries are removed from the caller's own maps, so they are gone after
		// this call returns.
		if (src != null){
			src.remove("$pk");
			src.remove("$id");
		}
		if (tar != null){
			tar.remove("$id");
			tar.remove("$pk");
		}
		DataCompTask.saveErrorLog(input.getParam(), e, src, tar,expTar,type);
	}

	/**
	 * Each candidate key becomes an "=" condition comparing that column with the source row's
	 * value. For keys [a, b] this gives "a = src.a AND b = src.b". An empty key list yields an
	 * empty filter.
	 */
	public static List<Map<String, Object>> assignTarCandidateKey(Map<String, Object> src, List<String> tarCandidateKey) {
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(tarCandidateKey.size());
		int i = 1;
		for (String key : tarCandidateKey) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filter_left_bracket", "");
			item.put("filter_column", key);
			item.put("filter_compare", "=");
			item.put("filter_value", src.get(key));
			item.put("filter_right_bracket", "");
			// i counts from 1, so only the item where i equals the list size, the last one, gets
			// no " AND " link.
			if (i++ < tarCandidateKey.size())
				item.put("filter_link", " AND ");
			filter.add(item);
		}
		return filter;
	}
	
	
	/**
	 * Passes the row's IGNORE_TAG entry to D.x and returns its result.
	 */
	public static boolean isIgnored(Map<String, Object> data){
		return D.x(data.get(CompUtil.IGNORE_TAG));
	}
	
}
