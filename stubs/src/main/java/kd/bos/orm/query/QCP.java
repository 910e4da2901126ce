// Stand-in for the host platform's API (kd.bos): comparison operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
	public static final String equals = "=";

	private QCP() {
	}
}
