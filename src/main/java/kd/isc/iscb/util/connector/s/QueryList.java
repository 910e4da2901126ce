package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.dt.D;

/** The size limit (characters) of query results and flow contexts, JVM property ISC_QUERY_MAX_SIZE. */
public class QueryList {

	private static final int DEFAULT_MAX_SIZE = 10 * 1024 * 1024;
	private static volatile int maxSize = read();

	public static int getResultSetMaxSize() {
		return maxSize;
	}

	/** re-reads the JVM property */
	public static void initResultSetMaxSize() {
		maxSize = read();
	}

	private static int read() {
		int n = D.i(System.getProperty("ISC_QUERY_MAX_SIZE"));
		return n > 0 ? n : DEFAULT_MAX_SIZE;
	}
}
