/*
 * Applies the outcome of a saved resource comparison to a solution record. The constructor parses
 * the JSON parameter and loads the comparison row and solution id; run then reconciles the
 * solution's main and reference resource collections against the comparison's rows, saves the
 * solution, and records UPDATED or UPDATE_FAILED on the comparison, which is saved in every case.
 * Both reconcile methods follow one pattern: compare rows are indexed by a full key built from
 * entity and primary key, existing solution rows are matched and removed from that index, and rows
 * left over are inserted when marked INSERT.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * Progress fields are written by the running job and read by the job framework while it runs;
 * completed counts each row the reconcile loops handle.
 */
public class SolutionResourceUpdateJob implements Job {
	public static final SolutionResourceUpdateJobFactory FACTORY = new SolutionResourceUpdateJobFactory();

	private String title;
	private transient volatile String progress;
	private volatile int total;
	private AtomicInteger completed = new AtomicInteger(0);
	private String param;
	private DynamicObject comp;
	private long solutionId;

	/**
	 * The parameter must be JSON with id, the comparison record, and solution_id; both are read at
	 * construction, so restoring the job already loads the comparison.
	 */
	@SuppressWarnings("unchecked")
	public SolutionResourceUpdateJob(String title, String param) {
		this.title = title;
		this.param = param;
		Map<String, Object> params = (Map<String, Object>) Json.toObject(this.param);
		this.comp = BusinessDataServiceHelper.loadSingle(D.l(params.get("id")), "isc_resource_compare");
		this.solutionId = D.l(params.get("solution_id"));
	}

	@Override
	public String getParam() {
		return param;
	}

	/**
	 * The owner id hashes a fixed string, so every update job shares one owner regardless of
	 * solution.
	 */
	@Override
	public long getOwnerId() {
		return Math.abs(Hash.mur64("SolutionResourceUpdateJob".getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Total is the number of comparison rows in both collections; the comparison is saved in the
	 * finally block whether the update succeeded or threw, and the exception is rethrown after
	 * marking it UPDATE_FAILED.
	 */
	@Override
	public void run() {
		DynamicObjectCollection mainResources = comp.getDynamicObjectCollection("main_resources");
		DynamicObjectCollection refResources = comp.getDynamicObjectCollection("ref_resources");
		total = mainResources.size() + refResources.size();
		try {
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "isc_solution_center_m");
			updateMainResources(solution, mainResources);
			updateRefResources(solution, refResources);
			solution.set("modifier", RequestContext.get().getUserId());
			solution.set("modifytime", new Timestamp(System.currentTimeMillis()));
			// Package size is evaluated after both collections are changed, so it is computed from
			// the final rows.
			SolutionUtil.evalPackageSize(solution);
			ConnectorUtil.save(solution);
			comp.set("progress", "UPDATED");
		} catch (Exception e) {
			comp.set("progress", "UPDATE_FAILED");
			throw e;
		} finally {
			SaveServiceHelper.save(new DynamicObject[] { comp });
		}
	}

	/**
	 * Walks the solution's existing rows: a row with no comparison entry is removed, IGNORE keeps
	 * it, DELETE removes it, UPDATE refreshes it from the live record, and any other mode leaves
	 * it unchanged. Comparison rows that matched nothing are then handled in the second loop.
	 */
	private void updateMainResources(DynamicObject solution, DynamicObjectCollection mainResources) {
		DynamicObjectCollection main = solution.getDynamicObjectCollection("main_resources");
		// Taking each match out of the map leaves only the comparison rows that have no existing
		// solution row.
		Map<String, DynamicObject> mainResMap = convertToMap(mainResources, "main_res_type", "main_res_pk");
		Iterator<DynamicObject> it = main.iterator();
		while (it.hasNext()) {
			DynamicObject o = it.next();
			DynamicObject type = o.getDynamicObject("main_res_type");
			String entity = D.s(type.getPkValue());
			Object pkValue = FileResourceUtil.parseResPK((String) o.get("main_res_pk"), entity);
			String fullKey = SolutionUtil.getFullKey(entity, pkValue);
			DynamicObject item = mainResMap.remove(fullKey);
			if (item == null) {
				it.remove();
			} else {
				String mode = D.s(item.get("main_importing_operation"));
				if (!"IGNORE".equals(mode)) {
					if ("DELETE".equals(mode)) {
						it.remove();
					} else if ("UPDATE".equals(mode)) {
						setMainValues(o, type, entity, pkValue, item);
					}
				}
			}
			progress = type.getString("name") + ':' + o.getString("main_res_name");
			completed.incrementAndGet();
		}

		// Only INSERT rows are added; others are skipped but still counted toward completed.
		for (DynamicObject item : mainResMap.values()) {
			String mode = D.s(item.get("main_importing_operation"));
			if ("INSERT".equals(mode)) {
				DynamicObject type = item.getDynamicObject("main_res_type");
				String entity = D.s(type.getPkValue());
				Object pkValue = FileResourceUtil.parseResPK((String) item.get("main_res_pk"), entity);
				DynamicObject o = main.addNew();
				setMainValues(o, type, entity, pkValue, item);
				progress = type.getString("name") + ':' + o.getString("main_res_name");
			}
			completed.incrementAndGet();
		}
	}

	/**
	 * Copies number, name and local time from the comparison row, then loads the live record and
	 * stores it as JSON tagged with $id, $entityname and $isref false; the size is the JSON
	 * string's character count.
	 */
	private void setMainValues(DynamicObject o, DynamicObject type, String entity, Object pkValue, DynamicObject item) {
		o.set("main_res_pk", pkValue);
		o.set("main_res_type", type);
		o.set("main_res_number", item.getString("main_res_number"));
		o.set("main_res_name", item.getString("main_res_name"));
		o.set("main_res_time", item.get("main_local_time"));
		DynamicObject res = BusinessDataServiceHelper.loadSingle(pkValue, entity);
		Map<String, Object> map = DynamicObjectUtil.object2Map(res);
		map.put("$id", pkValue);
		map.put("$entityname", entity);
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		o.set("main_res_content_tag", content);
		o.set("main_res_size", Integer.valueOf(content.length()));
		o.set("main_res_remark", SolutionUtil.getRemark(res));
	}

	/**
	 * Same reconcile as updateMainResources, applied to the ref_ columns and the
	 * ref_importing_operation mode.
	 */
	private void updateRefResources(DynamicObject solution, DynamicObjectCollection refResources) {
		DynamicObjectCollection ref = solution.getDynamicObjectCollection("ref_resources");
		Map<String, DynamicObject> refResMap = convertToMap(refResources, "ref_res_type", "ref_res_pk");
		Iterator<DynamicObject> it = ref.iterator();
		while (it.hasNext()) {
			DynamicObject o = it.next();
			DynamicObject type = o.getDynamicObject("ref_res_type");
			String entity = D.s(type.getPkValue());
			Object pkValue = FileResourceUtil.parseResPK((String) o.get("ref_res_pk"), entity);
			String fullKey = SolutionUtil.getFullKey(entity, pkValue);
			DynamicObject item = refResMap.remove(fullKey);
			if (item == null) {
				it.remove();
			} else {
				String mode = D.s(item.get("ref_importing_operation"));
				if (!"IGNORE".equals(mode)) {
					if ("DELETE".equals(mode)) {
						it.remove();
					} else if ("UPDATE".equals(mode)) {
						setRefValues(o, type, entity, pkValue, item);
					}
				}
			}
			progress = type.getString("name") + ':' + o.getString("ref_res_name");
			completed.incrementAndGet();
		}

		for (DynamicObject item : refResMap.values()) {
			String mode = D.s(item.get("ref_importing_operation"));
			if ("INSERT".equals(mode)) {
				DynamicObject type = item.getDynamicObject("ref_res_type");
				String entity = D.s(type.getPkValue());
				Object pkValue = FileResourceUtil.parseResPK((String) item.get("ref_res_pk"), entity);
				DynamicObject o = ref.addNew();
				setRefValues(o, type, entity, pkValue, item);
				progress = type.getString("name") + ':' + o.getString("ref_res_name");
			}
			completed.incrementAndGet();
		}
	}

	/**
	 * Mirrors setMainValues for the ref_ columns, without a remark field.
	 */
	private void setRefValues(DynamicObject o, DynamicObject type, String entity, Object pkValue, DynamicObject item) {
		o.set("ref_res_pk", pkValue);
		o.set("ref_res_type", type);
		o.set("ref_res_number", item.get("ref_res_number"));
		o.set("ref_res_name", item.get("ref_res_name"));
		o.set("ref_res_time", item.get("ref_local_time"));
		DynamicObject res = BusinessDataServiceHelper.loadSingle(pkValue, entity);
		Map<String, Object> map = DynamicObjectUtil.object2Map(res);
		map.put("$id", pkValue);
		map.put("$entityname", entity);
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		o.set("ref_res_content_tag", content);
		o.set("ref_res_size", Integer.valueOf(content.length()));
	}

	/**
	 * The LinkedHashMap keeps comparison-row order, so inserted rows follow that order; two rows
	 * with the same full key leave only the later one.
	 */
	private Map<String, DynamicObject> convertToMap(DynamicObjectCollection resources, String typeKey, String pkKey) {
		Map<String, DynamicObject> map = new LinkedHashMap<>(resources.size());
		for (DynamicObject resource : resources) {
			String entity = D.s(resource.getDynamicObject(typeKey).getPkValue());
			String pk = D.s(resource.get(pkKey));
			map.put(SolutionUtil.getFullKey(entity, pk), resource);
		}
		return map;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String refreshProgress() {
		return progress;
	}

	/**
	 * Reports progress against the comparison-row total fixed at the start of run.
	 */
	@Override
	public Job.Progress getRealtimeProgress() {
		return new Job.Progress(total, completed.get(), progress);
	}

}
