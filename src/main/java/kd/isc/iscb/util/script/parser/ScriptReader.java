package kd.isc.iscb.util.script.parser;

import java.util.Arrays;
import java.util.List;

/** The source text of a program, by line (lines count from 1). */
public class ScriptReader {
	private final String id;
	private final String[] lines;

	public ScriptReader(String id, String text) {
		this.id = id;
		this.lines = text.split("\r?\n", -1);
	}

	public String getId() {
		return id;
	}

	public String getLine(int line) {
		return line >= 1 && line <= lines.length ? lines[line - 1] : "";
	}

	public List<String> getLines() {
		return Arrays.asList(lines);
	}

	/** Lines from..to with their numbers, the current one marked with "=>". */
	public String getLines(int from, int to, int current) {
		StringBuilder s = new StringBuilder();
		for (int i = Math.max(1, from); i <= Math.min(to, lines.length); i++) {
			if (s.length() > 0) {
				s.append("\r\n");
			}
			s.append(i == current ? "=> " : "   ").append(i).append(": ").append(lines[i - 1]);
		}
		return s.toString();
	}
}
