/*
 * Rebuilds the referenced-resource entries of one solution record from its main resources. run
 * parses the JSON param, loads each main resource, adds it to a dependency graph through
 * ExportDynamicObject.append, and sorts the graph topologically. updateEntries then matches the
 * solution's ref_resources entries against the sorted objects and saves the solution. total and
 * completed count main resources loaded, so progress shows all done before the sort and save run.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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

public class UpdateRefResourceJob implements Job {
	
	public static final UpdateRefResourceJobFactory FACTORY = new UpdateRefResourceJobFactory();
	
	private String param;
	/**
	 * Id of the isc_solution_center_m record, set in run from the param; updateEntries reads it,
	 * so it must be set first.
	 */
	private long id;
	private String tile;
	private String current;
	private volatile int total;
	/**
	 * Running sum of the JSON content lengths written by setEntryValue in this run.
	 */
	private AtomicLong size = new AtomicLong(0);
	private AtomicInteger completed = new AtomicInteger(0);
	
	public UpdateRefResourceJob(String title, String param) {
		this.tile=title;;
		this.param=param;
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#getParam()
	 */
	@Override
	public String getParam() {
		return param;
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#getTitle()
	 */
	@Override
	public String getTitle() {
		return tile;
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#refreshProgress()
	 */
	@Override
	public String refreshProgress() {
		return current;
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#getFactory()
	 */
	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#getRealtimeProgress()
	 */
	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, completed.get(), current);
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#getJobSummary()
	 */
	@Override
	public String getJobSummary() {
		return "总数：" + total + "个，完成：" + completed + "个，";
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.Job#getOwnerId()
	 */
	@Override
	public long getOwnerId() {
		return Math.abs(Hash.mur64("UpdateRefResourceJob".getBytes(StandardCharsets.UTF_8)));
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The param must be a JSON object with "id" and a "main_resources" list whose items carry
		// main_res_pk, main_res_type and main_res_number.
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		List<Map<String, Object>> mainResources = (List<Map<String, Object>>) params.get("main_resources");
		this.id = D.l(params.get("id"));
		this.total = mainResources.size();
		Graph<DynamicObject> g = new Graph<DynamicObject>();
		List<DynamicObject> mainObjects = new ArrayList<DynamicObject>(mainResources.size());
		for (Map<String, Object> main : mainResources) {
			// Cancellation is checked before each load; the solution is saved only at the end, so
			// a cancelled job writes nothing.
			SignalManager.checkCancelSignal();
            String pk = D.s(main.get("main_res_pk"));
			String entity = D.s(main.get("main_res_type"));
			Object resPK = FileResourceUtil.parseResPK(pk, entity);
			// One missing main resource aborts the whole job before any save, because its
			// references cannot be worked out.
			if (!QueryServiceHelper.exists(entity, resPK)) {
                throw new KDBizException("实体" + entity + "对应的资源ID(" + resPK + ")不存在，不能更新其引用资源，请确保所有主资源在当前环境均存在，以便计算引用资源。");
			}
			DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
			mainObjects.add(o);
			current = o.getDataEntityType().getDisplayName().toString() + "(" + main.get("main_res_number") + ")";
			// The loaded object goes into g so the sort below can order it together with what it
			// references.
			ExportDynamicObject.append(g, o);
			completed.incrementAndGet();
		}
		List<DynamicObject> refResources = g.topSort();
		// nodes missing from the sort order are part of a reference cycle
        if (refResources.size() != g.getNodeCount()) {
			// The error message lists the documents that getCrossRefs finds from the graph and the
			// sorted subset.
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, refResources);
            throw new IscBizException("单据之间存在循环引用关系，不能导出！涉及的单据有：" + bills);
		}
		updateEntries(refResources, mainObjects);
	}



	private void updateEntries(List<DynamicObject> refResources, List<DynamicObject> mainResources) {
		// dataMap is keyed by SolutionUtil.getFullKey(entity, pk); each existing entry removes its
		// match, so whatever is left after the loop is a new reference.
		Map<String, DynamicObject> dataMap = SolutionUtil.convertToMap(refResources, mainResources);
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
		DynamicObjectCollection entries = solution.getDynamicObjectCollection("ref_resources");
		Iterator<DynamicObject> iterator = entries.iterator();
		// Entries with a match are refreshed and those without are dropped through the iterator;
		// for example, entries A and B with map {A, C} refresh A, remove B, and then append C.
		while (iterator.hasNext()) {
			DynamicObject item = iterator.next();
			String resPk = D.s(item.get("ref_res_pk"));
			DynamicObject type = item.getDynamicObject("ref_res_type");
			String entity = type.getString("id");
			DynamicObject data = dataMap.remove(SolutionUtil.getFullKey(entity, resPk));
			if (data != null) {
				setEntryValue(item, data);
			} else {
				iterator.remove();
			}
		}
		for (DynamicObject data : dataMap.values()) {
			// A new entry's type is the bos_objecttype record named by the object's entity, and
			// its pk is the object's own pk.
			DynamicObject item = entries.addNew();
			String type = data.getDynamicObjectType().getName();
			setEntryValue(item, data);
			item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
			item.set("ref_res_pk", data.getPkValue());
		}
		// The resource count is main resources plus the remaining ref entries; for example, 3 main
		// and 5 ref gives 8.
		solution.set("res_count", mainResources.size() + entries.size());
		// The package size is evaluated after the entries are final and before the save.
		SolutionUtil.evalPackageSize(solution);
		SaveServiceHelper.save(new DynamicObject[] { solution });
	}

	private void setEntryValue(DynamicObject item, DynamicObject data) {
		item.set("ref_res_number", data.getString("number"));
		item.set("ref_res_name", data.getString("name"));
		item.set("ref_res_time", D.t(System.currentTimeMillis()));
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		// The entry stores the object as JSON with $id, $entityname and $isref added; ref_res_size
		// is its character length, so a 1200-character JSON gives 1200.
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		item.set("ref_res_content_tag", content);
		item.set("ref_res_size", content.length());
		// The entry time ends up as the value of the time field that SolutionUtil.getTimeField
		// picks for the entity, replacing the current time set above.
		item.set("ref_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		size.addAndGet(content.length());

	}

}
