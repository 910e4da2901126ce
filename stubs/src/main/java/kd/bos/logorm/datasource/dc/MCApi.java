// Stand-in for the host platform's API (kd.bos): the management centre's switches; this host has no Elasticsearch, so it is never enabled.
package kd.bos.logorm.datasource.dc;

public class MCApi {
	public static MCApi create() {
		return new MCApi();
	}

	public boolean enableElastic(String tenantId, String accountId) {
		return false;
	}
}
