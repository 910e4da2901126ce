/*
 * Holds an unchanging snapshot of one job instance: its id, state, title and the factory for its
 * type.
 */
package kd.isc.iscb.platform.core.job;

/**
 * 任务实例的概要信息.
 */
public final class JobInfo {
	private final long id;
	private final JobState state;
	private final String title;
	/**
	 * Factory of the job's type; its restore method can rebuild the job from a title and
	 * parameters.
	 */
	private final JobFactory factory;

	/**
	 * No argument is checked, so nulls reach the getters unchanged.
	 */
	public JobInfo(long id, JobState state, String title, JobFactory factory) {
		this.id = id;
		this.state = state;
		this.title = title;
		this.factory = factory;
	}

	public long getId() {
		return id;
	}

	public JobState getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return factory;
	}
}
