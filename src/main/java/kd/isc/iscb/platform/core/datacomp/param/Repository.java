/*
 * Holds the settings and collaborators of one comparison run in mutable fields: the copy
 * parameter, provider and consumer, judge fields, filters, ordering, comparison list, primary key,
 * execution id and total row count. It has no logic of its own. Each setter stores the reference
 * it receives and each getter returns that same reference, so callers share any collection they
 * pass in.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyProvider;
import kd.isc.iscb.util.misc.Pair;

public class Repository {

	private Map<String, Object> requires;
	/**
	 * Each pair holds two strings; this holder does not interpret them.
	 */
	private List<Pair<String, String>> orderBy;

	/**
	 * Typed as Object, so the holder puts no constraint on the id's type.
	 */
	private Object executionId;
	/**
	 * Stays 0 until setTotalCount is called.
	 */
	private int totalCount;
	private DataCopyParam param;
	private Map<String, List<String>> judgeFields;
	private AbstractDataCopyConsumer consumer;
	private AbstractDataCopyProvider provider;
	private List<Object> compList;
	/**
	 * One map per entry, kept in the order of the caller's list.
	 */
	private List<Map<String,Object>> filter;

	public List<Map<String, Object>> getFilter() {
		return filter;
	}

	public void setFilter(List<Map<String, Object>> filter) {
		this.filter = filter;
	}

	public List<Object> getCompList() {
		return compList;
	}

	public void setCompList(List<Object> compList) {
		this.compList = compList;
	}

	public AbstractDataCopyProvider getProvider() {
		return provider;
	}

	public void setProvider(AbstractDataCopyProvider provider) {
		this.provider = provider;
	}

	public AbstractDataCopyConsumer getConsumer() {
		return consumer;
	}

	public void setConsumer(AbstractDataCopyConsumer consumer) {
		this.consumer = consumer;
	}
	
	public Map<String, List<String>> getJudgeFields() {
		return judgeFields;
	}

	public void setJudgeFields(Map<String, List<String>> judgeFields) {
		this.judgeFields = judgeFields;
	}

	/**
	 * Declared apart from the other fields but handled like them; it is null until setPrimaryKey
	 * is called.
	 */
	private String primaryKey;

	public DataCopyParam getParam() {
		return param;
	}

	public void setParam(DataCopyParam param) {
		this.param = param;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public Object getExecutionId() {
		return executionId;
	}

	public void setExecutionId(Object executionId) {
		this.executionId = executionId;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setRequires(Map<String, Object> requires) {
		this.requires = requires;
	}

	public void setOrderBy(List<Pair<String, String>> orderBy) {
		this.orderBy = orderBy;
	}

	public Map<String, Object> getRequires() {
		return requires;
	}

	public List<Pair<String, String>> getOrderBy() {
		return orderBy;
	}

}
