// Stand-in for the host platform's API (kd.bos): the operation kinds of this host: save and delete.
package kd.bos.entity.operate;

import java.util.Arrays;

public class OperationTypeCache {
	public static OperationTypes loadAll() {
		return new OperationTypes(Arrays.asList(new OperationType("save"), new OperationType("delete")));
	}

	public static boolean isEntityOperation(String type) {
		return "save".equals(type) || "delete".equals(type);
	}
}
