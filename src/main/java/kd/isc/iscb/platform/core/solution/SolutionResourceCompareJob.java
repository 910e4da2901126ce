/*
 * Compares the resources listed on a resource comparison record with the local system and records
 * an import operation for each entry. The constructor loads the record from the JSON param's id.
 * run marks it COMPARING, loads each main resource that has a local time, collects them into a
 * dependency graph and rejects cyclic references. updateEntries then classifies the main entries,
 * matches the sorted references against the ref entries, and saves the record as COMPARED. total,
 * completed and current feed getRealtimeProgress while run is working.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class SolutionResourceCompareJob implements Job {

	public static final SolutionResourceCompareJobFactory FACTORY = new SolutionResourceCompareJobFactory();

	private long id;
	private String tile;
	private String param;
	private int total;
	private String current;
	private AtomicInteger completed = new AtomicInteger(0);
	private DynamicObject comp;

	public SolutionResourceCompareJob(String tile, String param) {
		this.tile = tile;
		this.param = param;
		// The param must be JSON with an "id" key; the comparison record is loaded here, before
		// run, and every later step writes into this one object.
		Map<String, Object> params = (Map<String, Object>) Json.toObject(this.param);
		this.id = D.l(params.get("id"));
		this.comp = BusinessDataServiceHelper.loadSingle(this.id, Consts.ISC_RESOURCE_COMPARE);
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return tile;
	}

	@Override
	public long getOwnerId() {
		// Derived only from the class name, so every instance of this job reports the same owner
		// id.
		return Math.abs(Hash.mur64(SolutionResourceCompareJob.class.getSimpleName().getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, completed.get(), current);
	}

	@Override
	public void run() {

		comp.set("progress", "COMPARING");
		SaveServiceHelper.save(new DynamicObject[] { comp });

		DynamicObjectCollection mainResources = comp.getDynamicObjectCollection(Consts.MAIN_RESOURCES);

		Graph<DynamicObject> g = new Graph<>();
		// total counts every main entry, and completed also rises for skipped entries, so progress
		// reaches total when the loop ends.
		total = mainResources.size();
		List<DynamicObject> mainObjects = new ArrayList<>(mainResources.size());
		for (DynamicObject main : mainResources) {
			SignalManager.checkCancelSignal();
			String pk = D.s(main.get(Consts.MAIN_RES_PK));
			DynamicObject type = (DynamicObject) main.get(Consts.MAIN_RES_TYPE);
			String entity = D.s(type.getPkValue());
			// Entries whose resource has no local time are skipped and add no nodes to the graph.
			if (SolutionUtil.getLocalTime(entity, pk) == null) {
				completed.incrementAndGet();
				continue;
			}
			Object resPK = FileResourceUtil.parseResPK(pk, entity);
			DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
			mainObjects.add(o);
			current = o.getDataEntityType().getDisplayName().toString() + "(" + main.get(Consts.MAIN_RES_NUMBER) + ")";
			// Adds the loaded resource to the graph that topSort orders below.
			ExportDynamicObject.append(g, o);
			completed.incrementAndGet();
		}

		List<DynamicObject> refResources = g.topSort();

		// 拓扑排序结果少于节点数，说明存在循环引用
		if (refResources.size() != g.getNodeCount()) {
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, refResources);
			// The message lists the bills found by getCrossRefs, and the record stays COMPARING
			// because the save in updateEntries is never reached.
			throw new IscBizException("单据之间存在循环引用关系，不能导出！涉及的单据有：" + bills);
		}
		
		updateEntries(refResources, mainObjects);
		
	}



	private void updateEntries(List<DynamicObject> refResources, List<DynamicObject> mainResources) {
		// Main entries are classified first because compareMainEntries appends the locally loaded
		// resources to mainResources, which convertToMap then receives along with the sorted
		// references.
		compareMainEntries(mainResources);
		Map<String, DynamicObject> refMap = SolutionUtil.convertToMap(refResources, mainResources);
		compareRefResources(refMap);
		comp.set("progress", "COMPARED");
		SaveServiceHelper.save(new DynamicObject[]{ comp });
	}

	private void compareRefResources(Map<String, DynamicObject> refMap) {
		DynamicObjectCollection entries = comp.getDynamicObjectCollection(Consts.REF_RESOURCES);
		for (DynamicObject item : entries) {
			String resPk = D.s(item.get(Consts.REF_RES_PK));
			DynamicObject type = (DynamicObject) item.get(Consts.REF_RES_TYPE);
			String entity = type.getString("id");
			// remove rather than get: each matched key leaves refMap, so anything left after the
			// loop is a local reference with no entry, and it becomes an INSERT row.
			DynamicObject localRes = refMap.remove(SolutionUtil.getFullKey(entity, resPk));
			Timestamp localTime = SolutionUtil.getLocalTime(entity, resPk);
			Timestamp resTime = D.t(item.get(Consts.REF_RES_TIME));
			item.set(Consts.REF_LOCAL_TIME, localTime);
			if (localRes == null) {
				item.set(Consts.REF_IMPORTING_OPERATION, "DELETE");
				continue;
			}
			// A strictly later local time wins: local 10:05 against an entry time of 10:00 gives
			// UPDATE, while equal times or a missing time on either side give IGNORE.
			if (localTime!=null && resTime!=null && localTime.after(resTime)) {
				item.set(Consts.REF_IMPORTING_OPERATION, "UPDATE");
				setEntryValue(item, localRes);
			} else {
				item.set(Consts.REF_IMPORTING_OPERATION, "IGNORE");
			}
		}
		for (DynamicObject data : refMap.values()) {
			DynamicObject item = entries.addNew();
			String type = data.getDynamicObjectType().getName();
			setEntryValue(item, data);
			// Set after setEntryValue, so the current time replaces the time copied from the
			// resource's own time field.
			item.set(Consts.REF_RES_TIME, D.t(System.currentTimeMillis()));
			item.set(Consts.REF_RES_TYPE, BusinessDataServiceHelper.loadSingleFromCache(type, Consts.BOS_OBJECT_TYPE));
			item.set(Consts.REF_RES_PK, data.getPkValue());
			item.set(Consts.REF_IMPORTING_OPERATION, "INSERT");
		}
		
	}

	private void compareMainEntries(List<DynamicObject> mainResources) {
		DynamicObjectCollection mainEntries = comp.getDynamicObjectCollection(Consts.MAIN_RESOURCES);
		for (DynamicObject item : mainEntries) {
			String resPk = D.s(item.get(Consts.MAIN_RES_PK));
			DynamicObject type = (DynamicObject) item.get(Consts.MAIN_RES_TYPE);
			String entity = type.getString("id");
			Timestamp localTime = SolutionUtil.getLocalTime(entity, resPk);
			Timestamp resTime = D.t(item.get(Consts.MAIN_RES_TIME));
			item.set(Consts.MAIN_LOCAL_TIME, localTime);
			if (localTime == null) {
				// No local time marks the entry DELETE; a null entry time alongside a local time
				// gives IGNORE.
				item.set(Consts.MAIN_IMPORTING_OPERATION, "DELETE");
			} else if (resTime!=null && localTime.after(resTime)) {
				item.set(Consts.MAIN_IMPORTING_OPERATION, "UPDATE");
				Object id = FileResourceUtil.parseResPK(resPk, entity);
				setMainEntryValue(item, entity, id);
			} else {
				item.set(Consts.MAIN_IMPORTING_OPERATION, "IGNORE");
			}
			// Every entry with a local time has its resource loaded and appended to mainResources,
			// whichever operation it received.
			if (localTime != null) {
				Object id = FileResourceUtil.parseResPK(resPk, entity);
				mainResources.add(BusinessDataServiceHelper.loadSingle(id, entity));
			}
		}
	}

	private void setMainEntryValue(DynamicObject item, String entity, Object pk) {
		DynamicObject res = BusinessDataServiceHelper.loadSingle(pk, entity);
		item.set(Consts.MAIN_RES_TYPE, BusinessDataServiceHelper.loadSingleFromCache(entity, Consts.BOS_OBJECT_TYPE));
		item.set(Consts.MAIN_RES_NUMBER, res.getString("number"));
		item.set(Consts.MAIN_RES_NAME, res.getString("name"));
		Object pkValue = res.getPkValue();
		item.set(Consts.MAIN_RES_PK, pkValue);
		item.set(Consts.MAIN_RES_REMARK, SolutionUtil.getRemark(res));
		// 将内容转移到详细标签
		Map<String, Object> map = DynamicObjectUtil.object2Map(res);
		// The $-prefixed keys record the id, the entity name and a non-reference flag inside the
		// stored JSON; MAIN_RES_SIZE is that JSON's character length, not its byte size.
		map.put("$id", pkValue);
		map.put("$entityname", entity);
		map.put("$isref", false);
		String content = Json.toString(map);
		item.set(Consts.MAIN_RES_CONTENT_TAG, content);
		item.set(Consts.MAIN_RES_SIZE, content.length());
	}

	private void setEntryValue(DynamicObject item, DynamicObject data) {
		item.set(Consts.REF_RES_NUMBER, data.getString("number"));
		item.set(Consts.REF_RES_NAME, data.getString("name"));
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", false);
		String content = Json.toString(map);
		item.set(Consts.REF_RES_CONTENT_TAG, content);
		item.set(Consts.REF_RES_SIZE, content.length());
		// Both the resource time and the local time take the value of the entity's time field, so
		// for an UPDATE this replaces the local time written earlier in compareRefResources.
		Object value = data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName()));
		item.set(Consts.REF_RES_TIME, value);
		item.set(Consts.REF_LOCAL_TIME, value);
	}
}
