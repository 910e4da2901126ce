/*
 * Turns a script node into a ScriptProxyApplication holding the script text and a context of
 * helper objects. parse reads the node's script and fetches the node's script context from
 * ServiceFlowParser. It registers each static helper under the key its own name() returns, adds a
 * new ORMToolKit under "ORM", and binds text and context to the node. A node whose script is null
 * gets no application.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.BusinessEventInvoke;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.fn.openapi.InvokeOpenApi;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.openapi.QueryOpenApi;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.func.BatchInvokeAction;
import kd.isc.iscb.platform.core.sf.func.GetConnection;
import kd.isc.iscb.platform.core.sf.func.InvokeAction;
import kd.isc.iscb.platform.core.sf.func.InvokeActionWithParams;
import kd.isc.iscb.platform.core.sf.func.InvokeEasBotp;
import kd.isc.iscb.platform.core.sf.func.InvokeHandlerClass;
import kd.isc.iscb.platform.core.sf.func.InvokeService;
import kd.isc.iscb.platform.core.sf.func.NotifyDataCopyEventHandler;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ScriptProxyApplication;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class ScriptNodeParser implements NodeParser {

	/**
	 * The helpers are created once, when the class loads. The same instances go into the context
	 * of every script node this parser handles, so any state they keep is shared across nodes and
	 * flows.
	 */
	private static final InvokeAPI INVOKE_API = new InvokeAPI();
	private static final ExecuteUpdate EXECUTE_UPDATE = new ExecuteUpdate(false);
	private static final ExecuteBatch EXECUTE_BATCH = new ExecuteBatch();
	private static final NotifyDataCopyEventHandler NOTIFY_DATACOPYEVENT_HANDLER = new NotifyDataCopyEventHandler();

	/**
	 * These helpers are registered below, and that order decides which one wins if two report the
	 * same name.
	 */
	private static final MicroServiceInvoker MICRO_SERVICE_INVOKER = new MicroServiceInvoker();
	private static final MicroServiceInvoker2 MICRO_SERVICE_INVOKER2 = new MicroServiceInvoker2();
	private static final InvokeAction INVOKE_ACTION = new InvokeAction();
	private static final InvokeActionWithParams INVOKE_ACTION_2 = new InvokeActionWithParams();
	private static final InvokeService INVOKE_SERVICE = new InvokeService();
	private static final GetConnection GET_CONNECTION = new GetConnection();
	private static final InvokeHandlerClass INVOKE_HANDLERCLASS = new InvokeHandlerClass();
	private static final FlatObjectToMapOrList FLATOBJECTTOMAPORLIST = new FlatObjectToMapOrList();
	private static final BotpServiceInvoker BOTP_SERVICE_INVOKER = new BotpServiceInvoker();
	private static final InvokeEasBotp INVOKE_EAS_BOTP = new InvokeEasBotp();
	private static final BatchInvokeAction BATCH_INVOKE_ACTION = new BatchInvokeAction();
	private static final BusinessEventInvoke BUSINESS_EVENT_INVOKE = new BusinessEventInvoke();
	private static final InvokeOpenApi CALL_OPEN_API_SDK_SERVICE = new InvokeOpenApi();
	private static final QueryOpenApi QUERY_OPEN_API_SDK_SERVICE = new QueryOpenApi();
	private static final OpenAPIToolKit OPEN_API = new OpenAPIToolKit();
	private static final ExecuteCall EXECUTE_CALL = new ExecuteCall();

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String text = D.s(item.get("script"));
		// With a null script, the node is left without a business application and no error is
		// raised.
		if (text != null) {
			Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);

			// Keys come from each helper's name(). Map.put replaces an existing key, so when two
			// helpers share a name the later one stays, and a helper also replaces any entry the
			// context already held under that key.
			ctx.put(INVOKE_API.name(), INVOKE_API);
			ctx.put(EXECUTE_UPDATE.name(), EXECUTE_UPDATE);
			ctx.put(EXECUTE_BATCH.name(), EXECUTE_BATCH);
			ctx.put(MICRO_SERVICE_INVOKER.name(), MICRO_SERVICE_INVOKER);
			ctx.put(MICRO_SERVICE_INVOKER2.name(), MICRO_SERVICE_INVOKER2);
			ctx.put(NOTIFY_DATACOPYEVENT_HANDLER.name(), NOTIFY_DATACOPYEVENT_HANDLER);
			ctx.put(INVOKE_ACTION.name(), INVOKE_ACTION);
			ctx.put(INVOKE_ACTION_2.name(), INVOKE_ACTION_2);
			ctx.put(INVOKE_SERVICE.name(), INVOKE_SERVICE);
			ctx.put(INVOKE_HANDLERCLASS.name(), INVOKE_HANDLERCLASS);
			ctx.put(FLATOBJECTTOMAPORLIST.name(), FLATOBJECTTOMAPORLIST);
			ctx.put(BOTP_SERVICE_INVOKER.name(), BOTP_SERVICE_INVOKER);
			ctx.put(INVOKE_EAS_BOTP.name(), INVOKE_EAS_BOTP);
			ctx.put(GET_CONNECTION.name(), GET_CONNECTION);
			ctx.put(BATCH_INVOKE_ACTION.name(), BATCH_INVOKE_ACTION);
			ctx.put(BUSINESS_EVENT_INVOKE.name(), BUSINESS_EVENT_INVOKE);
			ctx.put(CALL_OPEN_API_SDK_SERVICE.name(), CALL_OPEN_API_SDK_SERVICE);
			ctx.put(QUERY_OPEN_API_SDK_SERVICE.name(), QUERY_OPEN_API_SDK_SERVICE);
			ctx.put(OPEN_API.name(), OPEN_API);
			ctx.put(EXECUTE_CALL.name(), EXECUTE_CALL);

			// Unlike the helpers above, an ORMToolKit is created anew for each node and is
			// registered under a fixed key rather than a name() result.
			ctx.put("ORM", new ORMToolKit());

			node.biz(new ScriptProxyApplication(text, ctx));
		}
	}
}
