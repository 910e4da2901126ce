/*
 * Resolves a database type name to its ConnectionFactory through FactoryManager and rejects
 * registered factories that do not implement that interface. It also resets the factory
 * environment on this node and sends a broadcast to the others.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.context.RequestContext;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.factory.FactoryManager;

public final class DatabaseType {
	public static ConnectionFactory get(String type) {
		Object factory = FactoryManager.get(type);
		return check(type, factory);
	}

	public static ConnectionFactory find(String type) {
		String account = RequestContext.get().getAccountId();
		return find(type, account);
	}

	/**
	 * Unlike get, a type with no factory for the given account returns null instead of reaching
	 * check.
	 */
	public static ConnectionFactory find(String type, String account) {
		Object factory = FactoryManager.find(type, account);
		if (factory == null) {
			return null;
		}
		return check(type, factory);
	}

	private static ConnectionFactory check(String type, Object factory) {
		if (factory instanceof ConnectionFactory) {
			return (ConnectionFactory) factory;
		}
		String text = "类型（" + type + "）关联的工厂类（" + factory.getClass().getName() + "）没有实现接口（ConnectionFactory）！";
		throw new IllegalArgumentException(text);
	}

	public static String getForm(String type) {
		return FactoryManager.getForm(type);
	}

	/**
	 * The local reset runs first. The broadcast names FactoryManager's resetEnvironmentForMQ and
	 * passes the tenant and account ids of the current context.
	 */
	public static void resetEnvironment() {
		FactoryManager.resetEnvironment();
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", FactoryManager.class.getName(), "resetEnvironmentForMQ",
				new String[]{ctx.getTenantId(), ctx.getAccountId()});
	}
}
