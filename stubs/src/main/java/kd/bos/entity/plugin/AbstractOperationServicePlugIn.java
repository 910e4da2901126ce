// Stand-in for the host platform's API (kd.bos): base of entity operation plug-ins (run by OperationServiceHelper.executeOperate).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	private OperateOption option = OperateOption.create();

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public OperateOption getOption() {
		return option;
	}

	/** Inside the operation's transaction, after the data is written. */
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// nothing by default
	}

	/** After the operation's transaction committed. */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// nothing by default
	}
}
