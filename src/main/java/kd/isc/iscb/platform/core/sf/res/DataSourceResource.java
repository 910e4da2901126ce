/*
 * Gives flow scripts a database connection for a data source, cached per thread. Each thread holds
 * a stack of maps from db link id to connection. createConnectionPool pushes a layer, lookups read
 * and fill only the top layer, and disposeConnectionPool calls Resource.dispose, pops that layer
 * and closes its connections. A pool must be created on the thread before any lookup, or the stack
 * access throws.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.except.IscBizException;

public class DataSourceResource extends Resource {

	public DataSourceResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public ConnectionWrapper eval(ScriptContext ctx) {
		return getConnection(getId());
	}

	public static ConnectionWrapper getConnection(Long dataSourceId) {
		Long dbLink = getDbLink(dataSourceId);
		return getConnectionByDbLink(dbLink);
	}

	/**
	 * On a miss, the connection manager opens a connection that is cached in the top layer, so
	 * data sources sharing a db link share one connection until that layer is disposed.
	 */
	public static ConnectionWrapper getConnectionByDbLink(Long dbLink) {
		Map<Long, ConnectionWrapper> map = getConnectionPool();
		ConnectionWrapper cn = map.get(dbLink);
		if (cn == null) {
			cn = ConnectionManager.getConnection(dbLink);
			map.put(dbLink, cn);
		}
		return cn;
	}

	private static Long getDbLink(Long dataSourceId) {
		return DataSource.get(dataSourceId).getDbLink();
	}

	private static Map<Long, ConnectionWrapper> getConnectionPool() {
		return top();
	}

	public static void createConnectionPool() {
		push(new LinkedHashMap<Long, ConnectionWrapper>());
	}

	public static boolean isReady() {
		return stack.get() != null;
	}

	/**
	 * Only the top layer is popped and closed, so create and dispose calls must be balanced per
	 * thread; outer layers keep their connections.
	 */
	public static void disposeConnectionPool() {
		Resource.dispose();
		Map<Long, ConnectionWrapper> map = pop();
		for (ConnectionWrapper cn : map.values()) {
			ConnectorUtil.close(cn);
		}
	}

	private static void push(Map<Long, ConnectionWrapper> o) {
		LinkedList<Map<Long, ConnectionWrapper>> list = stack.get();
		if (list == null) {
			list = new LinkedList<Map<Long, ConnectionWrapper>>();
			stack.set(list);
		}
		list.addLast(o);
	}

	private static Map<Long, ConnectionWrapper> pop() {
		LinkedList<Map<Long, ConnectionWrapper>> list = stack.get();
		if (list == null) {
			throw new IscBizException("Stack is not initiated.");
		}
		Map<Long, ConnectionWrapper> o = list.removeLast();
		// Removing the thread-local when the last layer is popped makes isReady false again and
		// means a stored list is never empty.
		if (list.size() == 0) {
			stack.remove();
		}
		return o;
	}

	private static Map<Long, ConnectionWrapper> top() {
		LinkedList<Map<Long, ConnectionWrapper>> list = stack.get();
		if (list == null) {
			throw new IscBizException("Stack is not initiated.");
		}
		return list.getLast();
	}

	private final static ThreadLocal<LinkedList<Map<Long, ConnectionWrapper>>> stack = new ThreadLocal<LinkedList<Map<Long, ConnectionWrapper>>>();

}
