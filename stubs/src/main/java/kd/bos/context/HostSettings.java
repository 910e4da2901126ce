// Stand-in for the host platform's API (kd.bos): the host's settings (system property, else environment variable, else default).
package kd.bos.context;

public final class HostSettings {
	private HostSettings() {
	}

	/** Reads system property {@code name}, else environment variable NAME_WITH_UNDERSCORES, else {@code def}. */
	public static String get(String name, String def) {
		String v = System.getProperty(name);
		if (v == null || v.isEmpty()) {
			v = System.getenv(name.toUpperCase().replace('.', '_'));
		}
		return v == null || v.isEmpty() ? def : v;
	}
}
