// Stand-in for the host platform's API (kd.bos): a kind of entity operation.
package kd.bos.entity.operate;

public class OperationType {
	private final String id;

	public OperationType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
