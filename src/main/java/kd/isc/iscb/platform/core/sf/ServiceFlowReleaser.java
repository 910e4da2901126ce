/*
 * Publishes a service flow definition as a new release row and manages which release's starter and
 * triggers are active. releaseDefine builds the define map from the definition and parses it, so a
 * bad define fails before anything is saved. It then switches off the previous release's triggers,
 * saves the release and the raised version, clears the object cache, and finally enables the new
 * triggers if the flow is enabled. disableDefine turns off the current release's triggers and the
 * enable flag, and getDiagramJson reads the diagram back from a saved release.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;

/**
 * Releases a service flow definition (isc_service_flow) as a new isc_service_flow_r holding its define JSON
 * (the format ServiceFlowParser.parse reads), and switches the starter and triggers of the release.
 */
public final class ServiceFlowReleaser implements Const {
	/**
	 * Optional settings that are copied into the define only when the definition entity has the
	 * property.
	 */
	private static final String[] SETTINGS = { LOG_LEVEL, PROC_DIGEST, MAX_LOG_RECORD_COUNT, AUTO_SAVE_TIME,
			DISABLE_TRACE };

	private ServiceFlowReleaser() {
	}

	public static void releaseDefine(long flowDefId) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowDefId, ISC_SERVICE_FLOW);
		// The release id is drawn before the define is built, so the define's id and the saved
		// row's id are the same.
		long releasedId = IDService.get().genLongId();
		Map<String, Object> define = buildDefine(flow, releasedId);
		String json = Json.toString(define); // before parsing: node parsers put compiled values into the node maps
		// Parsing happens before any save, so a define that fails to parse leaves no release row
		// behind.
		Flow parsed = ServiceFlowParser.parse(define);
		// Looked up before the new row is saved, so this finds the previous release rather than
		// the new one.
		long prior = ServiceFlowParser.findReleasedFlowId(flowDefId);
		if (prior > 0) {
			// The old triggers are switched off whether or not the definition is enabled.
			switchTriggers(ServiceFlowParser.getFlow(prior), false);
		}
		// A definition at version 3 produces release version 4 and is itself updated to 4.
		int version = D.i(flow.get(VERSION)) + 1;
		DynamicObject r = BusinessDataServiceHelper.newDynamicObject(ISC_SERVICE_FLOW_R);
		r.set(ID, releasedId);
		r.set(NUMBER, flow.getString(NUMBER));
		r.set(NAME, flow.getString(NAME));
		r.set(FLOW, flowDefId);
		r.set(VERSION, version);
		r.set(DEFINE_JSON_TAG, json);
		SaveServiceHelper.save(new DynamicObject[] { r });
		flow.set("is_released", Boolean.TRUE);
		flow.set(VERSION, version);
		SaveServiceHelper.save(new DynamicObject[] { flow });
		// Cleared only after both saves, so cached flows built from earlier data are dropped.
		CacheableObjectManager.clearCache();
		// The new triggers are enabled only for an enabled definition, using the flow parsed above
		// rather than a cached one.
		if (D.x(flow.get("enable"))) {
			switchTriggers(parsed, true);
		}
	}

	/** Disables the starter and triggers of the current release and the flow itself. */
	public static void disableDefine(long flowDefId) {
		long releasedId = ServiceFlowParser.findReleasedFlowId(flowDefId);
		// A flow that was never released has no triggers to switch off but is still marked
		// disabled.
		if (releasedId > 0) {
			switchTriggers(ServiceFlowParser.getFlow(releasedId), false);
		}
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowDefId, ISC_SERVICE_FLOW);
		flow.set("enable", "0");
		SaveServiceHelper.save(new DynamicObject[] { flow });
		CacheableObjectManager.clearCache();
	}

	/** The diagram ({count, nodes, links}) of a release. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDiagramJson(long releasedId) {
		DynamicObject r = BusinessDataServiceHelper.loadSingle(releasedId, ISC_SERVICE_FLOW_R, DEFINE_JSON_TAG);
		Map<String, Object> define = (Map<String, Object>) Json.toObject(r.getString(DEFINE_JSON_TAG));
		return ServiceFlowParser.toMap(define.get(DIAGRAM));
	}

	private static void switchTriggers(Flow flow, boolean enable) {
		for (FlowTrigger t : ServiceFlowParser.getTriggers(flow)) {
			if (enable) {
				t.enable();
			} else {
				t.disable();
			}
		}
	}

	private static Map<String, Object> buildDefine(DynamicObject flow, long releasedId) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put(ID, String.valueOf(releasedId));
		// Stores both the string id, which becomes the Flow's id, and the numeric released id.
		d.put(RELEASED_ID, releasedId);
		d.put(FLOW_ID, flow.getLong(ID));
		d.put(NUMBER, flow.getString(NUMBER));
		d.put(TITLE, flow.getString(NAME));
		String mode = D.s(flow.get("init_mode"));
		d.put("init_mode", mode);
		// Sub-flow mode is derived from init_mode, ignoring case.
		d.put(IS_SUB_FLOW, "SUB_FLOW".equalsIgnoreCase(mode));
		for (String f : SETTINGS) {
			if (flow.containsProperty(f)) {
				d.put(f, flow.get(f));
			}
		}
		if (flow.containsProperty("job_mutex")) {
			d.put(JOB_MUTEX_ID, D.l(flow.get("job_mutex_id")));
		}
		d.put(VARIABLES, buildVariables(flow.getDynamicObjectCollection(VARIABLES)));
		d.put(RESOURCES, buildResources(flow.getDynamicObjectCollection(RESOURCES)));
		// Prefers the diagram_tag property when the entity has it; toMap accepts either a map or a
		// JSON string.
		String diagram = flow.containsProperty("diagram_tag") ? "diagram_tag" : DIAGRAM;
		d.put(DIAGRAM, ServiceFlowParser.toMap(flow.get(diagram)));
		return d;
	}

	private static Map<String, Object> buildVariables(DynamicObjectCollection rows) {
		Map<String, Object> vars = new LinkedHashMap<String, Object>();
		for (DynamicObject v : rows) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			String name = v.getString("var_name");
			// The category is stored upper-case. Simple values take their type from the referenced
			// type's number, upper-cased; other categories store var_type_id.
			String category = D.s(v.get("var_category")).toUpperCase();
			m.put(NAME, name);
			m.put(TITLE, v.getString("var_desc"));
			m.put(CATEGORY, category);
			if (ISC_TYPE_SIMPLE_VALUE.equalsIgnoreCase(category)) {
				m.put(TYPE, v.getDynamicObject("var_type").getString(NUMBER).toUpperCase());
			} else {
				m.put(TYPE, D.s(v.get("var_type_id")));
			}
			m.put(IS_ARRAY, D.x(v.get(IS_ARRAY)));
			m.put(IS_INPUT, D.x(v.get(IS_INPUT)));
			m.put(IS_OUTPUT, D.x(v.get(IS_OUTPUT)));
			m.put(DEFAULT_VALUE, D.s(v.get(DEFAULT_VALUE)));
			// Entries are keyed by variable name, so a repeated name keeps only the last row.
			vars.put(name, m);
		}
		return vars;
	}

	/** Keyed by the number of the object each resource refers to (the name scripts use). */
	private static Map<String, Object> buildResources(DynamicObjectCollection rows) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		// The count entry sits beside the resource maps, and the parser skips it because it is not
		// a map.
		res.put(COUNT, rows.size());
		for (DynamicObject r : rows) {
			// The lower-cased category also serves as the entity name from which the referenced
			// object is loaded.
			String category = r.getString("res_category").toLowerCase();
			DynamicObject ref = BusinessDataServiceHelper.loadSingle(D.l(r.get("res_ref_id")), category);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put(ID, ref.getLong(ID));
			m.put(NUMBER, ref.getString(NUMBER));
			m.put(TITLE, ref.getString(NAME));
			m.put(CATEGORY, category);
			// A later resource whose referenced object has the same number replaces an earlier
			// one.
			res.put(ref.getString(NUMBER), m);
		}
		return res;
	}
}
