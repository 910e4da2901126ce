package kd.isc.iscb.util.script.misc;

/** The kind of environment, from system property iscb.env (or environment variable ISCB_ENV): dev, test or proc. */
public final class SystemContext {
	private SystemContext() {
	}

	private static String env() {
		String s = System.getProperty("iscb.env");
		if (s == null) {
			s = System.getenv("ISCB_ENV");
		}
		return s == null ? "" : s.trim().toLowerCase();
	}

	public static boolean isDevEnv() {
		return "dev".equals(env());
	}

	/** Production environment. */
	public static boolean isProcEnv() {
		return "proc".equals(env());
	}
}
