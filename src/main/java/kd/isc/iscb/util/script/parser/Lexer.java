/*
 * Turns script text into a list of tokens, each with its type, source text, literal value and
 * 1-based line, ending with an EOF token. Whitespace and comments are skipped, while newlines
 * inside them still advance the line count; names, numbers, quoted strings and operators are told
 * apart by their first character.
 */
package kd.isc.iscb.util.script.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.script.core.ScriptError;
import kd.isc.iscb.util.script.util.Numeric;

/** Splits script text into tokens, keeping the line of each. */
final class Lexer {
	static final int NAME = 1, NUM = 2, STR = 3, OP = 4, EOF = 5;

	static final class Token {
		final int type;
		final String text;
		final Object value;
		final int line;

		Token(int type, String text, Object value, int line) {
			this.type = type;
			this.text = text;
			this.value = value;
			this.line = line;
		}

		/**
		 * Keywords are NAME tokens, so is matches them as well as operators; a string token never
		 * matches, even when its text equals op.
		 */
		boolean is(String op) {
			return (type == OP || type == NAME) && text.equals(op);
		}

		public String toString() {
			return type == EOF ? "end of script" : type == STR ? "\"" + text + "\"" : text;
		}
	}

	/**
	 * Longer operators come first because scanning takes the first prefix match: === must be tried
	 * before == and =.
	 */
	private static final String[] OPS = { "===", "!==", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=",
			"-=", "*=", "/=", "%=", "{", "}", "(", ")", "[", "]", ";", ",", ".", "?", ":", "=", "<", ">", "+",
			"-", "*", "/", "%", "!" };

	static List<Token> scan(String s) {
		List<Token> list = new ArrayList<Token>();
		int i = 0, n = s.length(), line = 1;
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c) || c == '\uFEFF') {
				i++;
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
				while (i < n && s.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				// Newlines inside a block comment are counted so later tokens keep the right line.
				int e = s.indexOf("*/", i + 2);
				if (e < 0) {
					throw error(line, "unclosed comment");
				}
				for (int k = i; k < e; k++) {
					if (s.charAt(k) == '\n') {
						line++;
					}
				}
				i = e + 2;
			} else if (Character.isJavaIdentifierStart(c)) {
				int b = i;
				while (i < n && Character.isJavaIdentifierPart(s.charAt(i)) && s.charAt(i) != '\uFEFF') {
					i++;
				}
				list.add(new Token(NAME, s.substring(b, i), null, line));
			} else if (c >= '0' && c <= '9' || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
				int b = i;
				if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
					i += 2;
					while (i < n && Character.digit(s.charAt(i), 16) >= 0) {
						i++;
					}
					// Hex literals are parsed as a long and narrowed: 0xFF gives 255.
					list.add(new Token(NUM, s.substring(b, i), narrow(Long.parseLong(s.substring(b + 2, i), 16)), line));
					continue;
				}
				// Digits and dots are taken greedily, so a text such as 1.2.3 reaches number() and
				// fails there as an invalid number.
				while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					i++;
					if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
						i++;
					}
					while (i < n && Character.isDigit(s.charAt(i))) {
						i++;
					}
				}
				String t = s.substring(b, i);
				list.add(new Token(NUM, t, number(t, line), line));
			} else if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				int start = line;
				i++;
				while (true) {
					// An unescaped newline or the end of text inside a string is an error reported
					// at the opening line.
					if (i >= n || s.charAt(i) == '\n') {
						throw error(start, "unclosed string");
					}
					char d = s.charAt(i++);
					if (d == c) {
						break;
					}
					if (d == '\\' && i < n) {
						d = s.charAt(i++);
						switch (d) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u':
							sb.append((char) Integer.parseInt(s.substring(i, Math.min(i + 4, n)), 16));
							i += 4;
							break;
						// A backslash before a newline continues the string, adding nothing but
						// counting the line.
						case '\n': line++; break;
						default: sb.append(d);
						}
					} else {
						sb.append(d);
					}
				}
				list.add(new Token(STR, sb.toString(), sb.toString(), start));
			} else {
				String op = null;
				for (String o : OPS) {
					if (s.startsWith(o, i)) {
						op = o;
						break;
					}
				}
				if (op == null) {
					throw error(line, "unexpected character '" + c + "'");
				}
				list.add(new Token(OP, op, null, line));
				i += op.length();
			}
		}
		list.add(new Token(EOF, "", null, line));
		return list;
	}

	private static Object number(String t, int line) {
		try {
			// Integers of fewer than 19 characters always fit a long and are narrowed; longer
			// ones, and any with a dot or exponent, become BigDecimal, so 1.5 and 1e3 stay exact.
			if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
				if (t.length() < 19) {
					return narrow(Long.parseLong(t));
				}
				return new BigDecimal(t);
			}
			return new BigDecimal(t);
		} catch (NumberFormatException e) {
			throw error(line, "invalid number " + t);
		}
	}

	static Object narrow(long v) {
		return Numeric.narrow(v);
	}

	static ScriptError error(int line, String msg) {
		return new ScriptError("Syntax error at line " + line + ": " + msg);
	}
}
