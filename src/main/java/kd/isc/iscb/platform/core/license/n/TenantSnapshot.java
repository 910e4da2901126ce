/*
 * Keeps one snapshot per tenant that maps each account to its connections sorted by licenseSN. It
 * writes the snapshot to the log at most once every fifteen minutes. getInstance lazily creates
 * the snapshot for the request's tenant in a shared concurrent map. printSnapshot rebuilds the
 * data from LicenseCache's current tenant accounts and groups, then logs one line per account.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.Pair;

public class TenantSnapshot {

	private static Log log = LogFactory.getLog(TenantSnapshot.class);

	private static Map<String, TenantSnapshot> snapshotMap = new ConcurrentHashMap<String, TenantSnapshot>();

	private String tenantId;

	private long snapshotTime;

	/**
	 * Keyed by (account id, account name). Null until the first printSnapshot.
	 */
	private Map<Pair<String, String>, List<ConnectionInfo>> accountConnections;

	private TenantSnapshot(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Rebuilds when no snapshot exists or the last one is older than 900000 ms (15 × 60 × 1000).
	 * The logging sits inside that branch, so calls made within the window log nothing.
	 */
	public void printSnapshot() {
	    long diff = System.currentTimeMillis() - snapshotTime;
		if (accountConnections == null || diff > 15*60*1000L) {// 15分钟刷新一次
			accountConnections = initAccountConnectionList();
			snapshotTime = System.currentTimeMillis();
			// Re-registers this instance under its tenant id, in case the map was cleared since
			// getInstance.
			snapshotMap.put(tenantId, this);
		log.info("当前租户[" + tenantId + "]所有连接快照信息：");
		for (Map.Entry<Pair<String, String>, List<ConnectionInfo>> entry : this.accountConnections.entrySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append("账套").append(entry.getKey()).append("的连接信息[");
			List<ConnectionInfo> connectionInfoList = entry.getValue();
				appendConnectionListInfo(sb, connectionInfoList);
			sb.append(']');
			log.info(sb.toString());
		}
		}
	}

	/**
	 * Produces entries such as {'number':'A', 'licenseSN':'1', 'state':'…'} separated by commas,
	 * with no comma before the first.
	 */
	private void appendConnectionListInfo(StringBuilder sb, List<ConnectionInfo> connectionInfoList) {
		for (int i = 0; i < connectionInfoList.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			ConnectionInfo connInfo = connectionInfoList.get(i);
			sb.append("{'number':'").append(connInfo.getNumber()).append('\'')
					.append(", 'licenseSN':'").append(connInfo.getLicenseSN()).append('\'')
					.append(", 'state':'").append(connInfo.getState()).append("'}");
		}
	}

	private Map<Pair<String, String>, List<ConnectionInfo>> initAccountConnectionList() {
		// Accounts come from LicenseCache's tenant for the current request, not from the tenantId
		// field.
		Map<String, AccountInfo> accounts = LicenseCache.getTenant().getAccounts();
		Map<Pair<String, String>, List<ConnectionInfo>> map = new HashMap<Pair<String, String>, List<ConnectionInfo>>(accounts.size());
		for (AccountInfo accountInfo : accounts.values()) {
            List<ConnectionInfo> connectionList = getConnectionInfos(accountInfo);
            map.put(new Pair<String, String>(accountInfo.getAccountId(), accountInfo.getAccountName()), connectionList);
		}
		return map;
	}

	/**
	 * Flattens the connections of every group in the account into one list, sorted by ascending
	 * licenseSN.
	 */
	private List<ConnectionInfo> getConnectionInfos(AccountInfo accountInfo) {
		Map<GroupCategory, GroupInfo> groups = accountInfo.getGroups();
		List<ConnectionInfo> connectionList = new ArrayList<ConnectionInfo>(groups.size());
		for (GroupInfo groupInfo : groups.values()) {
			Map<Long, ConnectionInfo> connections = groupInfo.getConnections();
			connectionList.addAll(connections.values());
		}
		connectionList.sort(new Comparator<ConnectionInfo>() {
			@Override
			public int compare(ConnectionInfo o1, ConnectionInfo o2) {
				return o1.getLicenseSN() - o2.getLicenseSN();
			}
		});
		return connectionList;
	}

	/**
	 * Creates the snapshot for the request's tenant on first use. Its data is built only later, by
	 * printSnapshot.
	 */
	public static TenantSnapshot getInstance() {
		String tenantId = RequestContext.get().getTenantId();
		TenantSnapshot tenantSnapshot = snapshotMap.get(tenantId);
		if (tenantSnapshot == null) {
			tenantSnapshot = new TenantSnapshot(tenantId);
			snapshotMap.put(tenantId, tenantSnapshot);
		}
		return tenantSnapshot;
	}

	private static void clearCache() {
	    snapshotMap.clear();
    }
}
