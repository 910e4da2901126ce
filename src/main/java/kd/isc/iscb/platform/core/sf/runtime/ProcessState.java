package kd.isc.iscb.platform.core.sf.runtime;

/**
 * Constant names are stored as text in fstate and compared in SQL, so renaming one breaks stored
 * rows.
 */
public enum ProcessState {

	/** 已创建尚未执行 */
	Created,

	/** 已暂停尚未执行 */
	Waiting,

	/** 执行中 */
	Running,

	/** 执行错误 */
	Failed,

	/** 执行完成 */
	Complete,

	/** 执行终止 */
	Terminated,

	/** 执行忽略 */
	Ignored
}
