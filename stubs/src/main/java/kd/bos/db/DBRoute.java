// Stand-in for the host platform's API (kd.bos): a database route; every route leads to the one host database.
package kd.bos.db;

public class DBRoute {
	private final String key;

	private DBRoute(String key) {
		this.key = key;
	}

	public static DBRoute of(String key) {
		return new DBRoute(key);
	}

	public String getRouteKey() {
		return key;
	}
}
