// Stand-in for the host platform's API (kd.bos): the kinds of entity operations the host knows.
package kd.bos.entity.operate;

import java.util.List;

public class OperationTypes {
	private final List<OperationType> opTypes;

	OperationTypes(List<OperationType> opTypes) {
		this.opTypes = opTypes;
	}

	public List<OperationType> getOpTypes() {
		return opTypes;
	}
}
