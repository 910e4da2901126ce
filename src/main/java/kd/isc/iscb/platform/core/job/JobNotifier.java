/*
 * Daemon task that gathers accounts with busy task queues from TaskManager and LightTaskManager
 * and broadcasts them to the iscb nodes. On receipt, it wakes the job engine of each matching
 * account under that account's context.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;

/**
 * 定期广播繁忙的账套，通知各节点的作业加载器。
 */
public class JobNotifier implements DaemonTask {
	private String id = UUID.randomUUID().toString();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void run() {
		try {
			Set<String> accounts = TaskManager.getBusyAccounts();
			accounts.addAll(LightTaskManager.getBusyAccounts());

			if (!accounts.isEmpty()) {
				notifyAll(accounts);
			}
		} finally {
			// Rescheduled in finally with delay 180, so a failure in collection or broadcast does
			// not stop the cycle.
			ScheduleManager.submit(this, 180);
		}
	}

	public static void notifyAll(Collection<String> accounts) {
		BroadcastService.broadcastMessageWithApp("iscb", JobNotifier.class.getName(), "notifyJobLoader",
				new String[]{ accounts.toString() });
	}

	/**
	 * busyAccounts is the toString text of the account collection, so an account matches when its
	 * id occurs anywhere in that text.
	 */
	public static void notifyJobLoader(/* do not change the string param */String busyAccounts) {
		final RequestContext current = RequestContext.get();
		try {
			innerNotifyLoaders(busyAccounts);
		} finally {
			// The caller's context is restored afterwards because the loop switches the thread's
			// context per account.
			restoreContext(current);
		}
	}

	private static void restoreContext(final RequestContext current) {
		if (current != null) {
			RequestContextCreator.restoreForMQ(current);
		}
	}

	private static void innerNotifyLoaders(String busyAccounts) {
		for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
			if (busyAccounts.contains(account.getAccountId())) {
				RequestContext ctx = ContextUtil.createRequestContext(account.getAccountId(), account.getTenantId());

				RequestContextCreator.restoreForMQ(ctx);

				// Wake-up time is now plus a random 0 to 29999 ms.
				JobEngine.notify(System.currentTimeMillis() + rnd.nextInt(30000));
			}
		}
	}

	private static Random rnd = new Random();
}
