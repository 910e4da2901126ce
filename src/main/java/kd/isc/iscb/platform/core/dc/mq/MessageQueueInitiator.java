/*
 * Rebuilds the receivers of message queue servers on this node and on the other nodes.
 * resetListeners detaches and reattaches locally, then broadcasts a "reset" call carrying tenant,
 * account and server id. Other nodes run reset, which restores that request context and does the
 * same local rebuild. disableAllListeners first sets every subscriber of the server to disabled in
 * the database, so the rebuild attaches none.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class MessageQueueInitiator {
	private static Log logger = LogFactory.getLog(MessageQueueInitiator.class);

	/**
	 * Broadcast target: the argument order (tenant, account, server) matches the array sent by
	 * resetListeners. Errors are logged rather than propagated.
	 */
	public static void reset(String tenantId, String accountId, String mqServer) {
		RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);
		RequestContextCreator.restoreForMQ(ctx);
		try {
			long server = D.l(mqServer);
			innerReset(server);
		} catch (Throwable e) {
			logger.warn("failed to reset message queue listeners", e);
		}
	}

	/**
	 * Subscribers are collected into a set of group_id values, so each server is reset once even
	 * when many of its subscribers are passed.
	 */
	public static void resetListeners(List<Object> subscribers) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("isc_mq_subscriber");
		Set<Long> mqServers = new HashSet<Long>();
		for (DynamicObject i : BusinessDataServiceHelper.load(subscribers.toArray(), type)) {
			mqServers.add(i.getLong("group_id"));
		}
		for (long mqServer : mqServers) {
			resetListeners(mqServer);
		}
	}

	public static void resetListeners(long mqServer) {
		innerReset(mqServer);
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", MessageQueueInitiator.class.getName(), "reset", new String[] { ctx.getTenantId(), ctx.getAccountId(), String.valueOf(mqServer) });
	}

	/**
	 * Detaching before attaching keeps the server from holding duplicate receivers for a topic.
	 */
	private static void innerReset(long mqServer) {
		MessageQueueManager.get(mqServer).detachListeners();
		MessageConsumer.attachListeners(mqServer);
	}

	/**
	 * The database update comes first, so the reset reads the subscribers already disabled.
	 */
	public static void disableAllListeners(long mqServer) {
		disableUIListeners(mqServer);
		resetListeners(mqServer);
	}

	public static void disableUIListeners(long mqServer) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "UPDATE t_iscb_mq_subscriber SET fenable='0' WHERE fmq_server=" + mqServer;
			DbUtil.executeUpdate(cn, sql);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
