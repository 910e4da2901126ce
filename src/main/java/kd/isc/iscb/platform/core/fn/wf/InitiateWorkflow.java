/*
 * Script function initiateWorkflow: it checks the positional arguments, turns the document ids
 * into a list and asks the connection's factory to start workflows for them. It returns the
 * factory's per-document workflow info.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InitiateWorkflow implements NativeFunction {

	@Override
	public String name() {
		return "initiateWorkflow";
	}

	@Override
	public List<WorkflowInfo> call(ScriptContext ctx, Object[] args) {
		// Five arguments are required, in this order: connection, entity code, operation, document
		// ids and proxy user; a sixth argument is optional extra info.
		if (args.length < 5) {
			throw new RuntimeException("参数个数不正确，要求至少包含【数据源，实体编码，操作，单据ID，代理用户】，请查看集成云脚本帮助手册中函数具体用法并检查脚本设置");
		}
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		if (cn == null) {
			throw new RuntimeException("连接为空，请查看连接配置是否正常。");
		}
		String entity = (String) args[1];
		Assert.notNull(entity,"实体编码不允许为空，请检查");
		String operation= (String) args[2];
		Assert.notNull(operation,"操作不允许为空，请检查。");
		List<String> idList = Util.getIdList(args[3]);
		String proxyUser = (String) args[4];
		Assert.notNull(operation,"代理用户不允许为空，请检查。");
		// When only five arguments are given, an empty map is passed instead of null.
		Map<String, Object> extendInfo = args.length > 5 ? (Map<String, Object>) args[5] : Collections.emptyMap();
		List<WorkflowInfo> workflowStatusInfos = cn.getFactory().initiateWorkflow(cn, entity, operation, idList, proxyUser, extendInfo);
		return workflowStatusInfos;
	}

}
