package kd.isc.iscb.util.script.data.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Matches text against a set of regular expressions (true if any matches). */
public class FSM {
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	public void add(String regex) {
		patterns.add(Pattern.compile(regex));
	}

	public boolean matches(String s) {
		for (Pattern p : patterns) {
			if (p.matcher(s).find()) {
				return true;
			}
		}
		return false;
	}
}
