/*
 * Base job built around an import record id and a display title. The id doubles as the owner id,
 * and its decimal string is the job parameter that the factory later restores the job from.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;

public abstract class AbstractFileResourceJob implements Job {

	private String title;
	private long id;

	protected AbstractFileResourceJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public final long getId() {
		return id;
	}

	@Override
	public final long getOwnerId() {
		return id;
	}

	@Override
	public final String getParam() {
		return String.valueOf(id);
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return title;
	}

}
