// Stand-in for the host platform's API (kd.bos): the host scheduler. Enabled sch_schedule rows (status 1) run their enabled sch_job
// (status 1: the AbstractTask class "classname" with the JSON "params" and the entry parameters) by their Quartz cron "plan" between
// starttime and endtime; a daemon thread checks every second and re-reads the rows every 30 s. runJob runs a job now.
package kd.bos.schedule.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quartz.CronExpression;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleManager {
	private static final Log log = LogFactory.getLog(ScheduleManager.class);
	private final Map<String, Plan> plans = new HashMap<>();
	private final ExecutorService runner = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "schedule-task");
		t.setDaemon(true);
		return t;
	});
	private Thread timer;
	private volatile boolean reload = true;

	private static class Plan {
		String plan, jobId;
		Date start, end, next;
	}

	public void enableJob(String id) {
		setStatus("sch_job", id, "1");
	}

	public void disableJob(String id) {
		setStatus("sch_job", id, "0");
	}

	public void enableSchedule(String id) {
		setStatus("sch_schedule", id, "1");
	}

	public void disableSchedule(String id) {
		setStatus("sch_schedule", id, "0");
	}

	private void setStatus(String entity, String id, String status) {
		DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
		o.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] { o });
		reload = true;
		start();
	}

	/** Starts the scheduler thread (once). */
	public synchronized void start() {
		if (timer != null) {
			return;
		}
		final RequestContext ctx = RequestContext.get().copy();
		timer = new Thread(() -> {
			RequestContextCreator.restoreForMQ(ctx);
			long loaded = 0;
			while (true) {
				try {
					if (reload || System.currentTimeMillis() - loaded > 30000) {
						reload = false;
						loaded = System.currentTimeMillis();
						load();
					}
					tick();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				} catch (Throwable e) {
					log.warn("scheduler failed", e);
				}
			}
		}, "host-scheduler");
		timer.setDaemon(true);
		timer.start();
	}

	private synchronized void load() {
		Map<String, Plan> old = new HashMap<>(plans);
		plans.clear();
		for (DynamicObject s : BusinessDataServiceHelper.load("sch_schedule", "id,plan,starttime,endtime,job",
				new QFilter[] { new QFilter("status", "=", "1") })) {
			Object job = s.get("job");
			if (s.getString("plan") == null || job == null) {
				continue;
			}
			Plan p = new Plan();
			p.plan = s.getString("plan").trim();
			p.start = s.getDate("starttime");
			p.end = s.getDate("endtime");
			p.jobId = String.valueOf(job instanceof DynamicObject ? ((DynamicObject) job).getPkValue() : job);
			String id = String.valueOf(s.getPkValue());
			Plan o = old.get(id);
			if (o != null && p.plan.equals(o.plan)) {
				p.next = o.next;
			}
			plans.put(id, p);
		}
	}

	private synchronized void tick() {
		Date now = new Date();
		for (Plan p : plans.values()) {
			try {
				if (p.next == null) {
					p.next = new CronExpression(p.plan).getNextValidTimeAfter(p.start != null && p.start.after(now) ? p.start : now);
				}
				if (p.next != null && !p.next.after(now)) {
					p.next = new CronExpression(p.plan).getNextValidTimeAfter(now);
					if (p.end == null || !now.after(p.end)) {
						final String jobId = p.jobId;
						runner.execute(() -> {
							try {
								runJob(jobId);
							} catch (Throwable e) {
								log.warn("schedule job " + jobId + " failed", e);
							}
						});
					}
				}
			} catch (Exception e) {
				p.next = new Date(Long.MAX_VALUE);
				log.warn("bad cron plan " + p.plan + " of schedule job " + p.jobId, e);
			}
		}
	}

	/** Runs an enabled sch_job (by id or number) now, on the calling thread. */
	public void runJob(String idOrNumber) {
		DynamicObject[] jobs = BusinessDataServiceHelper.load("sch_job", "id", new QFilter[] { new QFilter("id", "=", idOrNumber) });
		if (jobs.length == 0) {
			jobs = BusinessDataServiceHelper.load("sch_job", "id", new QFilter[] { new QFilter("number", "=", idOrNumber) });
		}
		if (jobs.length == 0) {
			throw new IllegalArgumentException("no schedule job " + idOrNumber);
		}
		DynamicObject job = BusinessDataServiceHelper.loadSingle(jobs[0].getPkValue(), "sch_job");
		if (!"1".equals(String.valueOf(job.get("status")))) {
			log.info("schedule job " + idOrNumber + " is disabled");
			return;
		}
		Map<String, Object> params = new HashMap<>();
		String json = job.getString("params");
		if (json != null && !json.trim().isEmpty()) {
			params.putAll(JSON.parseObject(json));
		}
		for (DynamicObject e : job.getDynamicObjectCollection("entryentity")) {
			params.putIfAbsent(e.getString("paramname"), e.getString("paramvalue"));
		}
		RequestContext ctx = RequestContext.get().copy();
		Object user = job.get("runbyuser");
		if (user instanceof DynamicObject) {
			ctx.setUserId(String.valueOf(((DynamicObject) user).getPkValue()));
		}
		runTask(job.getString("classname"), ctx, params);
	}

	/** Runs a schedule task class now, on the calling thread, with the given context and parameters. */
	public static void runTask(String className, RequestContext ctx, Map<String, Object> params) {
		RequestContext current = RequestContext.get();
		RequestContextCreator.restoreForMQ(ctx);
		try {
			((AbstractTask) Class.forName(className).newInstance()).execute(RequestContext.get(), params);
		} catch (Exception e) {
			throw new IllegalStateException("schedule task " + className + " failed", e);
		} finally {
			RequestContextCreator.restoreForMQ(current);
		}
	}
}
