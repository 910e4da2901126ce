// Stand-in for the host platform's API (kd.bos): settings of an in-JVM cache (entry timeout in seconds; size kept for reference).
package kd.bos.cache;

public class CacheConfigInfo {
	int timeout;
	int maxMemSize;

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}
}
