package kd.isc.iscb.util.connector.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SQL text helpers. */
public class Util {

	private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|into|update|table|join)\\s+([^\\s,();]+)");

	/** the first table a SQL statement names (with its "@route" suffix if any), or null */
	public static String getTableName(String sql) {
		Matcher m = TABLE.matcher(sql);
		if (!m.find())
			return null;
		return m.group(1).replaceAll("[\"`\\[\\]]", "");
	}
}
