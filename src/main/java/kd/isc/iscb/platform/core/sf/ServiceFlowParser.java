/*
 * Builds an executable Flow from a release's define map. It records flow-level settings as builder
 * attributes, declares variables, indexes resources by alias, and compiles the digest. It then
 * parses nodes before transitions, because transitions refer to nodes by id. Node parsing can
 * store a starter and triggers on the builder, and the releaser later reads them back from the
 * built Flow to switch them on or off. Every script is compiled against the flow's resources plus
 * the process object, so resources must be parsed before anything that compiles a script.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ischub.HubEventBindingCache;
import kd.isc.iscb.platform.core.sf.parser.DataTypeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.CheckCancelSignalOnReady;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.platform.core.sf.runtime.SetRetryOnFailed;
import kd.isc.iscb.platform.core.sf.runtime.StateSyncOnSuccess;
import kd.isc.iscb.platform.core.sf.runtime.l.IscHubEventListener;
import kd.isc.iscb.platform.core.sf.runtime.l.ParentFlowCallListenerOnComplete;
import kd.isc.iscb.platform.core.sf.runtime.l.ParentFlowCallListenerOnTerminated;
import kd.isc.iscb.platform.core.sf.runtime.l.ServiceFlowNotificationListener;
import kd.isc.iscb.platform.core.sf.runtime.l.SubFlowNodeListener;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.TransitionBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * Turns the define JSON of a released service flow (written by {@link ServiceFlowReleaser}) into a {@link Flow}.
 * Parse-time data (resources, starter, triggers, the compiled digest) are kept as builder/flow attributes.
 */
public final class ServiceFlowParser implements Const {
	/**
	 * These builder and flow attribute keys hold objects built while parsing; the starter and the
	 * trigger list are written through setStarter and registerFlowTrigger.
	 */
	private static final String STARTER = "$starter", TRIGGERS = "$triggers", RESOURCES = "$resources",
			DIGEST = "$proc_digest", FLOW_NUMBER = "flow_number";
	/**
	 * Used when the define gives a max log record count of 0 or below.
	 */
	private static final int DEFAULT_LOG_COUNT = 100;

	static {
		// Registers the factory that CacheableObjectManager uses for Flow objects; it runs at
		// class initialisation, and so before any getFlow call.
		CacheableObjectManager.registerFactory(new ServiceFlowFactory());
	}

	private ServiceFlowParser() {
	}

	/**
	 * Looks the flow up in the object cache by released id and relies on the factory registered in
	 * the static block.
	 */
	public static Flow getFlow(long releasedFlowId) {
		return CacheableObjectManager.get(Flow.class, releasedFlowId);
	}

	/** Id of the latest release of a flow definition, 0 if it was never released. */
	public static long findReleasedFlowId(long flowDefId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The newest release is the row with the highest fid for the definition.
			return D.l(DbUtil.executeScalar(cn, "SELECT MAX(fid) FROM t_isc_service_flow_r WHERE fflow_id=?",
					Collections.singletonList(flowDefId), Collections.singletonList(Types.BIGINT)));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	@SuppressWarnings("unchecked")
	public static Flow parse(Map<String, Object> define) {
		FlowBuilder fb = new FlowBuilder(D.s(define.get(ID)), D.s(define.get(TITLE)));
		fb.setAttribute(FLOW_ID, D.l(define.get(FLOW_ID)));
		fb.setAttribute(FLOW_NUMBER, D.s(define.get(NUMBER)));
		// A count of 0 or below becomes DEFAULT_LOG_COUNT: 0 stores 100, 500 stores 500.
		int max = D.i(define.get(MAX_LOG_RECORD_COUNT));
		fb.setAttribute(MAX_LOG_RECORD_COUNT, max > 0 ? max : DEFAULT_LOG_COUNT);
		fb.setAttribute(AUTO_SAVE_TIME, D.i(define.get(AUTO_SAVE_TIME)));
		fb.setAttribute(JOB_MUTEX_ID, D.l(define.get(JOB_MUTEX_ID)));
		fb.setAttribute(DISABLE_TRACE, D.x(define.get(DISABLE_TRACE)));
		fb.setAttribute(LOG_LEVEL, D.s(define.get(LOG_LEVEL)));
		fb.setAttribute(PROC_DIGEST, D.s(define.get(PROC_DIGEST)));
		// This is only a first value from the define; the starter check after node parsing can
		// turn sub-flow mode on, but never off.
		fb.setSubFlow(D.x(define.get(IS_SUB_FLOW)));
		parseVariables(fb, (Map<String, Object>) define.get(VARIABLES));
		// Must run before the digest and nodes are compiled, because getScriptContext copies the
		// map stored here; an empty define still stores an empty map.
		parseResources(fb, (Map<String, Object>) define.get(Const.RESOURCES));
		String digest = D.s(define.get(PROC_DIGEST));
		// The digest is optional. When it is present it is compiled once as a Format against the
		// resource context and is read back through getProcessDigest.
		if (digest != null) {
			fb.setAttribute(DIGEST, Format.parse(digest, getScriptContext(fb)));
		}
		// The diagram may arrive as a map or as a JSON string, and toMap throws when it is absent.
		Map<String, Object> diagram = toMap(define.get(DIAGRAM));
		parseNodes(fb, null, diagram);
		// Checked after parseNodes, because that is where a starter can be stored; a SUB_FLOW
		// starter forces sub-flow mode even when the define said otherwise.
		FlowStarter starter = (FlowStarter) fb.getAttribute(STARTER);
		if (starter != null && starter.getType() == FlowStarter.Type.SUB_FLOW) {
			fb.setSubFlow(true);
		}
		// Transitions come after all nodes so that their from and to ids name nodes that are
		// already declared.
		parseTrans(fb, diagram);
		// Listeners, node sync and the logger are attached last, reading the FLOW_ID attribute set
		// above.
		addFlowListeners(fb);
		return fb.build();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> toMap(Object diagram) {
		// Maps pass through unchanged. Anything else is stringified, and one pair of outer
		// parentheses is stripped before JSON parsing, so "({...})" becomes "{...}".
		if (diagram instanceof Map) {
			return (Map<String, Object>) diagram;
		}
		String s = D.s(diagram);
		if (s == null) {
			throw new IscBizException("服务流程没有流程图。");
		}
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1);
		}
		return (Map<String, Object>) Json.toObject(s);
	}

	@SuppressWarnings("unchecked")
	private static void parseVariables(FlowBuilder fb, Map<String, Object> variables) {
		if (variables == null) {
			return;
		}
		for (Map.Entry<String, Object> e : variables.entrySet()) {
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			// An explicit name overrides the map key; the key is used only when no name is given.
			String name = D.s(def.get(NAME)) == null ? e.getKey() : D.s(def.get(NAME));
			String category = D.s(def.get(CATEGORY));
			// The category must name a DataTypeCategory constant in any case: a missing category
			// fails on toUpperCase, and an unknown one fails in valueOf.
			DataType type = DataTypeCategory.valueOf(category.toUpperCase()).getDataType(D.s(def.get(TYPE)));
			// For an array variable the element type is wrapped, so an array of type T becomes a
			// list type of T.
			if (D.x(def.get(IS_ARRAY))) {
				type = DataTypes.listType(type);
			}
			String dv = D.s(def.get(DEFAULT_VALUE));
			VariableBuilder vb = fb.variable(name, type, D.x(def.get(IS_INPUT)), D.x(def.get(IS_OUTPUT)),
					dv == null ? null : new String[] { dv });
			if (D.s(def.get(TITLE)) != null) {
				vb.setTitle(D.s(def.get(TITLE)));
			}
			// Keeps the raw definition on the variable so that getDefine can return it later.
			vb.setAttribute(DEFINE, def);
		}
	}

	@SuppressWarnings("unchecked")
	private static void parseResources(FlowBuilder fb, Map<String, Object> resources) {
		// Insertion order follows the define. This matters for the id/name fallback in
		// getResource, where the first match wins.
		Map<String, Resource> map = new LinkedHashMap<String, Resource>();
		if (resources != null) {
			for (Map.Entry<String, Object> e : resources.entrySet()) {
				// Entries that are not maps are skipped, which drops the count entry the releaser
				// writes beside the resources.
				if (e.getValue() instanceof Map) {
					Map<String, Object> r = (Map<String, Object>) e.getValue();
					// The map key becomes the resource's alias, and the category must match a
					// ResourceCategory constant, ignoring case.
					ResourceCategory c = ResourceCategory.valueOf(D.s(r.get(CATEGORY)).toUpperCase());
					map.put(e.getKey(), c.create(D.l(r.get(ID)), e.getKey(), D.s(r.get(TITLE))));
				}
			}
		}
		fb.setAttribute(RESOURCES, map);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Resource> getResources(FlowBuilder fb) {
		return (Map<String, Resource>) fb.getAttribute(RESOURCES);
	}

	/** A resource of the flow by its alias (or by the id or number of the object it refers to). */
	public static Resource getResource(FlowBuilder fb, String alias, String nodeTitle) {
		Map<String, Resource> map = getResources(fb);
		// Looks up by alias first. Failing that, the first resource whose id string or name equals
		// the alias is returned, so alias "1024" matches a resource with id 1024. No match throws
		// an error that names the node.
		Resource r = map.get(alias);
		if (r == null) {
			for (Resource x : map.values()) {
				if (String.valueOf(x.getId()).equals(alias) || x.name().equals(alias)) {
					return x;
				}
			}
			throw new IscBizException("节点（" + nodeTitle + "）引用的资源（" + alias + "）没有在流程属性中引入。");
		}
		return r;
	}

	/** A new map with the flow's resources and "$process", to compile scripts with. */
	public static Map<String, Object> getScriptContext(FlowBuilder fb) {
		// Returns a fresh copy on each call, so adding the process entry never changes the stored
		// resources map.
		Map<String, Object> ctx = new HashMap<String, Object>(getResources(fb));
		ctx.put(ServiceFlowProcess.NAME, ServiceFlowProcess.SERVICE_FLOW_PROCESS);
		return ctx;
	}

	public static Map<String, Object> getScriptContext(NodeBuilder nb) {
		return getScriptContext(nb.getFlowBuilder());
	}

	public static Map<String, Object> getScriptContext(TransitionBuilder tb) {
		return getScriptContext(tb.getFlowBuilder());
	}

	/**
	 * Expression getters and setters are compiled against the same resources-plus-process context
	 * as every other script of the flow.
	 */
	public static ExprGetter parseExprGetter(FlowBuilder fb, String expr) {
		return new ExprGetter(Script.compile(expr, getScriptContext(fb)));
	}

	/** Compiles an assignable expression (a, a.b, a[0].c). */
	public static ExprSetter parseExprSetter(FlowBuilder fb, String expr) {
		return new ExprSetter(Script.compileSimpleScript(expr, getScriptContext(fb)));
	}

	/** Parses the nodes of a block's diagram as children of the block node. */
	public static void parseNodes(NodeBuilder parent, Map<String, Object> diagram) {
		parseNodes(parent.getFlowBuilder(), parent, diagram);
	}

	@SuppressWarnings("unchecked")
	private static void parseNodes(FlowBuilder fb, NodeBuilder parent, Map<String, Object> diagram) {
		// A diagram without a nodes map declares no nodes, and entries that are not maps are
		// skipped.
		Map<String, Object> nodes = (Map<String, Object>) diagram.get(NODES);
		if (nodes == null) {
			return;
		}
		for (Map.Entry<String, Object> e : nodes.entrySet()) {
			if (e.getValue() instanceof Map) {
				parseNode(fb, parent, e.getKey(), (Map<String, Object>) e.getValue());
			}
		}
	}

	private static void parseNode(FlowBuilder fb, NodeBuilder parent, String key, Map<String, Object> item) {
		// An unknown type throws from valueOf, while a category without a parser is skipped and
		// declares no node.
		NodeCategory c = NodeCategory.valueOf(D.s(item.get(TYPE)));
		NodeParser parser = c.getParser();
		if (parser == null) {
			return;
		}
		// The id falls back to the map key, and nested nodes are declared on their parent block
		// rather than on the flow.
		String id = D.s(item.get(ID)) == null ? key : D.s(item.get(ID));
		String title = D.s(item.get(TITLE));
		NodeBuilder nb = parent == null ? fb.node(id, title) : parent.node(id, title);
		// Every declared node gets the cancel-signal check on ready, before any listener added by
		// the category parser.
		nb.listener(Event.ON_READY, new CheckCancelSignalOnReady());
		String retry = D.s(item.get(WAIT_FOR_ON_FAILED));
		// Retry is set up only when a wait-for-on-failed script exists; the premise is compiled
		// only in that case and is otherwise ignored.
		if (retry != null) {
			Map<String, Object> ctx = getScriptContext(fb);
			nb.setAttribute(WAIT_FOR_ON_FAILED, Script.compile(retry, ctx));
			String premise = D.s(item.get(WAIT_FOR_PREMISE));
			if (premise != null) {
				nb.setAttribute(WAIT_FOR_PREMISE, Script.compile(premise, ctx));
			}
			nb.command(new SetRetryOnFailed());
		}
		// The state is saved on completion only when the node asks for it.
		if (D.x(item.get(SAVE_STATE_ON_SUCCESS))) {
			nb.listener(Event.ON_COMPLETED, new StateSyncOnSuccess());
		}
		// The category parser runs after the shared setup, so its listeners and attributes are
		// added on top of it.
		parser.parse(nb, item);
		if (c == NodeCategory.SubFlow) {
			// The sub-flow resource gives a definition id, which is mapped to its latest release;
			// an unreleased sub-flow gives the string "0".
			long subId = getResource(fb, D.s(item.get(SUB_FLOW)), title).getId();
			nb.listener(Event.ON_READY, new SubFlowNodeListener(String.valueOf(findReleasedFlowId(subId))));
		}
	}

	@SuppressWarnings("unchecked")
	public static void parseTrans(FlowBuilder fb, Map<String, Object> diagram) {
		// Each link is declared with its from and to node ids and the type of its
		// TransitionCategory, and its id falls back to the map key.
		Map<String, Object> links = (Map<String, Object>) diagram.get(LINKS);
		if (links == null) {
			return;
		}
		for (Map.Entry<String, Object> e : links.entrySet()) {
			if (!(e.getValue() instanceof Map)) {
				continue;
			}
			Map<String, Object> item = (Map<String, Object>) e.getValue();
			TransitionCategory t = TransitionCategory.valueOf(D.s(item.get(TYPE)));
			String id = D.s(item.get(ID)) == null ? e.getKey() : D.s(item.get(ID));
			TransitionBuilder tb = fb.transition(id, D.s(item.get("from")), D.s(item.get("to")), t.getType());
			t.getParser().parse(tb, item);
		}
	}

	private static void addFlowListeners(FlowBuilder fb) {
		// Message settings and hub events are keyed by the definition id from the FLOW_ID
		// attribute, not by the release id.
		long flowDefId = getServiceFlowId(fb);
		fb.listener(Event.ON_COMPLETED, new ParentFlowCallListenerOnComplete());
		fb.listener(Event.ON_TERMINATED, new ParentFlowCallListenerOnTerminated());
		// Adds one notification listener for each event that has configured messages.
		for (Map.Entry<Event, List<SfMessageUtil.MessageInfo>> e : SfMessageUtil.getServiceFlowMessage(flowDefId)
				.entrySet()) {
			fb.listener(e.getKey(), new ServiceFlowNotificationListener(e.getKey(), fb, e.getValue()));
		}
		// Hub listeners are added only when a hub binding listens for service flows: completion
		// maps to "end", suspension to "fail" and termination to "cancel".
		if (HubEventBindingCache.needListen(ISC_SERVICE_FLOW)) {
			fb.listener(Event.ON_COMPLETED, new IscHubEventListener("end", flowDefId));
			fb.listener(Event.ON_SUSPENED, new IscHubEventListener("fail", flowDefId));
			fb.listener(Event.ON_TERMINATED, new IscHubEventListener("cancel", flowDefId));
		}
		// Every parsed flow shares the same kind of node sync and the single LOGGER below.
		fb.setNodeExecutionSync(new ActivitySync());
		fb.setLogger(LOGGER);
	}

	public static long getServiceFlowId(FlowBuilder fb) {
		return D.l(fb.getAttribute(FLOW_ID));
	}

	public static long getServiceFlowId(Flow flow) {
		return D.l(flow.getAttribute(FLOW_ID));
	}

	public static void setStarter(FlowBuilder fb, FlowStarter starter) {
		fb.setAttribute(STARTER, starter);
	}

	public static FlowStarter getStarter(Flow flow) {
		return (FlowStarter) flow.getAttribute(STARTER);
	}

	@SuppressWarnings("unchecked")
	public static void registerFlowTrigger(FlowBuilder fb, FlowTrigger trigger) {
		// The list is created on the first registration and kept as a builder attribute, so
		// triggers keep their registration order.
		List<FlowTrigger> list = (List<FlowTrigger>) fb.getAttribute(TRIGGERS);
		if (list == null) {
			fb.setAttribute(TRIGGERS, list = new ArrayList<FlowTrigger>());
		}
		list.add(trigger);
	}

	/** The starter (if any) and the registered triggers of a flow. */
	@SuppressWarnings("unchecked")
	static List<FlowTrigger> getTriggers(Flow flow) {
		// Puts the starter first, then the registered triggers; a flow with neither gives an empty
		// list.
		List<FlowTrigger> list = new ArrayList<FlowTrigger>();
		if (getStarter(flow) != null) {
			list.add(getStarter(flow));
		}
		List<FlowTrigger> triggers = (List<FlowTrigger>) flow.getAttribute(TRIGGERS);
		if (triggers != null) {
			list.addAll(triggers);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDefine(VariableBuilder vb) {
		return (Map<String, Object>) vb.getAttribute(DEFINE);
	}

	public static long getMutex(Flow flow) {
		return D.l(flow.getAttribute(JOB_MUTEX_ID));
	}

	public static Logger.Level getLogLevel(Flow flow) {
		// Matches the level name ignoring case, so "info" gives INFO; a missing or unknown level
		// falls back to WARN.
		String s = D.s(flow.getAttribute(LOG_LEVEL));
		for (Logger.Level l : Logger.Level.values()) {
			if (l.name().equalsIgnoreCase(s)) {
				return l;
			}
		}
		return Logger.Level.WARN;
	}

	/** The compiled process digest template, or null if the flow has none. */
	public static Format getProcessDigest(Flow flow) {
		return (Format) flow.getAttribute(DIGEST);
	}

	public static boolean isDisableTrace(Flow flow) {
		return D.x(flow.getAttribute(DISABLE_TRACE));
	}

	/** Writes the flow log to isc_sf_proc_log, at most log_record_count entries per run. */
	private static final Logger LOGGER = new Logger() {
		@Override
		public void log(Execution e, Level level, String message, Throwable error) {
			FlowRuntime runtime = e.getRuntime();
			// Nothing is written for runs without a process instance. The counter is increased on
			// every other call, so with a limit of 100 the call that makes the count 101, and
			// every later one, writes nothing.
			if (ServiceFlowEngine.withoutProcInst(runtime) || ProcessRuntime.increaseLogCountAndGet(runtime) > D
					.i(runtime.getFlow().getAttribute(MAX_LOG_RECORD_COUNT))) {
				return;
			}
			// The runtime id must parse as a long, because Long.parseLong throws otherwise; the
			// log entries are saved under that id.
			long id = Long.parseLong(runtime.getId());
			if (level == Level.CONTROL) {
				ProcessRuntime.saveControlLog(id, message);
			} else if (level == Level.INFO || error == null) {
				ProcessRuntime.saveInfoLog(id, message);
			} else if (level == Level.WARN) {
				ProcessRuntime.saveWarnLog(id, error, message);
			} else {
				ProcessRuntime.saveErrorLog(id, error, message);
			}
		}
	};
}
