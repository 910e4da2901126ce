/*
 * Caches one MessageQueueServer per account and server id, and hands it out only when that server
 * has an MQ license. Servers are created lazily from the isc_mq_server config through
 * MessageQueueType. reset detaches the server's receivers, drops it from the cache and reattaches,
 * so the next get builds a fresh instance from the current config. It then broadcasts resetServer
 * so other nodes do the same.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

public class MessageQueueManager {

	private static final Map<String, MessageQueueServer> cache = new ReadLockFreeMap<String, MessageQueueServer>();

	/**
	 * The lookup takes no lock, and the license check runs on every call, including cache hits. An
	 * unlicensed server throws with its name and number.
	 */
	public static MessageQueueServer get(long id) {
		String key = getKey(id);
		MessageQueueServer server = cache.get(key);
		if (null == server) {
			server = createMessageServer(key, id);
		}
		if (IscLicenseUtil.mqHasLicense(id)) {
			return server;
		} else {
			DynamicObject cfg = server.getConfig();
			String name = cfg.getString("name");
			String number = cfg.getString("number");
			throw ConnectorError.MQ_LICENSE_NOT_READY.create(new String[] { name, number });
		}
	}

	/**
	 * Account "100" and id 5 give "100:5", so the same server id under different accounts gets
	 * separate instances.
	 */
	private static String getKey(long id) {
		String accountId = RequestContext.get().getAccountId();
		return accountId + ':' + id;
	}

	/**
	 * Synchronized, with a second lookup, so concurrent misses create only one instance per key.
	 */
	private static synchronized MessageQueueServer createMessageServer(String key, long id) {
		MessageQueueServer server = cache.get(key);
		if (null != server) {
			return server;
		}
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_mq_server");
		ConnectorUtil.checkAccountId(cfg);

		server = MessageQueueType.create(cfg);

		cache.put(key, server);
		return server;
	}

	private static Log logger = LogFactory.getLog(MessageQueueManager.class);

	/**
	 * Broadcast target: the argument order (account, tenant, id) matches the array sent by reset.
	 */
	public static void resetServer(String accountId, String tenantId, String id) {
		RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);
		RequestContextCreator.restoreForMQ(ctx);
		try {
			long mqServer = D.l(id);
			innerReset(mqServer);
		} catch (Exception e) {
			logger.warn("failed to reset message server listeners", e);
		}
	}

	public static synchronized void reset(long mqServer) {
		innerReset(mqServer);
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", MessageQueueManager.class.getName(), "resetServer", new String[] { ctx.getAccountId(), ctx.getTenantId(), D.s(mqServer) });
	}

	/**
	 * get must run before remove so the cached instance is the one detached. attachListeners then
	 * calls get, which builds a new instance.
	 */
	private static void innerReset(long mqServer) {
		MessageQueueServer server = get(mqServer);
		server.detachListeners();
		cache.remove(getKey(mqServer));
		MessageConsumer.attachListeners(mqServer);
	}

	/**
	 * Only drops the cache entry; the old instance's receivers are not detached here.
	 */
	public static void remove(long mqServer) {
		cache.remove(getKey(mqServer));
	}

}
