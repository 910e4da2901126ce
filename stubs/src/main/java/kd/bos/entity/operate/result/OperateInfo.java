// Stand-in for the host platform's API (kd.bos): an error of an operation on one data entity.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
	private final String title, message;
	private final Object pkValue;

	public OperateInfo(String title, String message, Object pkValue) {
		this.title = title;
		this.message = message;
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() { return message; }
	@Override
	public Object getPkValue() { return pkValue; }
	@Override
	public String getTitle() { return title; }
}
