/*
 * Exposes a service flow to scripts as a callable function. eval hands back a new
 * ServiceFlowResourceFunction. Each call looks up the flow record by the resource id, resolves its
 * released version, checks that the flow is manual-start and has been released, and compares the
 * argument count with the released flow's input variables. It then starts that released flow
 * through ServiceFlowEngine with the script arguments. The released id is resolved on every call,
 * so a newly released version is used without evaluating the resource again.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ServiceFlowResource extends Resource {

	private static final String NUMBER = "number";

	public ServiceFlowResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new ServiceFlowResourceFunction();
	}

	public class ServiceFlowResourceFunction implements NativeFunction {

		@Override
        public String name() {
			return ServiceFlowResource.this.name();
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// The released id is resolved first because the input-variable count comes from the
			// released flow, not from the configuration record.
			long releasedId = getReleasedId();
			int inputVarSize = ServiceFlowParser.getFlow(releasedId).getInputVariables().size();
			checkArgs(args ,inputVarSize);
			return ServiceFlowEngine.createAndStart(releasedId, args);
		}

		public long getReleasedId() {
			DynamicObject flow = ServiceFlow.get(getId());
			long configId = D.l(flow.getLong("id"));
			// checkMode runs before checkReleasedId, so an unreleased flow that is not
			// manual-start reports the mode error rather than the release error.
			long releasedId = ServiceFlowParser.findReleasedFlowId(configId);
			checkMode(flow.getString("init_mode"));
			checkReleasedId(flow, releasedId);
			return releasedId;
		}

		private void checkReleasedId(DynamicObject flow, long releasedId) {
			// A result of 0 from findReleasedFlowId means the configured flow has no released
			// version.
			if (releasedId == 0) {
				throw new IscBizException("编码为：" + flow.getString(NUMBER) + " 的流程未发布！");
			}
		}

		private void checkArgs(Object[] args, int size) {
			// The count must match exactly. For example, a flow with 2 input variables called with
			// 3 arguments throws, and the message names both counts.
			if (size != args.length) {
				DynamicObject flow = ServiceFlow.get(getId());
				throw new UnsupportedOperationException(
						"服务流程 “" + flow.get("name") + "（" + flow.get(NUMBER) + "）”" + "要求" + size + "个输入变量，实际提供的是" + args.length + "个！");
			}
		}

		private void checkMode(String mode) {
			if (!"MANUAL".equals(mode)) {
				throw new UnsupportedOperationException("仅允许执行“人工启动”类型服务流程，不支持其他类型服务流程。");
			}
		}
	}
}
