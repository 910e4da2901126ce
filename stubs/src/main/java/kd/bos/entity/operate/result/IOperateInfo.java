// Stand-in for the host platform's API (kd.bos): an error of an operation on one data entity.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	String getMessage();

	Object getPkValue();

	String getTitle();
}
