package kd.isc.iscb.platform.core.job;

/**
 * 任务工厂: 按类型从持久化的标题和参数恢复任务.
 */
public interface JobFactory {

	/**
	 * 任务类型, 唯一, 保存在 t_isc_job_inst.ftype
	 */
	String getType();

	/**
	 * 根据标题和参数恢复任务
	 */
	Job restore(String title, String param);

	/**
	 * 任务所有者 (Job.getOwnerId) 所属的实体
	 */
	default String getOwnerEntity() {
		return null;
	}
}
