// Stand-in for the host platform's API (kd.bos): a filter on entity properties (paths like "group.dblink"), translated to a SQL condition.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.OrmStore;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "like", "is", "null", "between",
			"true", "false", "exists", "escape"));
	private final String property, cp;
	private final Object value;
	private String expr;
	private Object[] exprParams;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** A condition written in SQL over property names, with ? for the parameters. */
	public static QFilter of(String expr, Object... params) {
		QFilter f = new QFilter(null, null, null);
		f.expr = expr;
		f.exprParams = params == null ? new Object[0] : params;
		return f;
	}

	public QFilter and(QFilter f) {
		if (f != null) {
			nests.add(new Object[] { "AND", f });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		if (f != null) {
			nests.add(new Object[] { "OR", f });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** The SQL condition; parameters are appended to {@code params}. */
	public String toSql(OrmStore.Query q, List<Object> params) {
		String sql = expr != null ? expression(q, params) : condition(q, params);
		for (Object[] n : nests) {
			sql = "(" + sql + ") " + n[0] + " (" + ((QFilter) n[1]).toSql(q, params) + ")";
		}
		return sql;
	}

	private String condition(OrmStore.Query q, List<Object> params) {
		OrmStore.Col c = q.resolve(property);
		String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
		if (op.equals("in") || op.equals("not in")) {
			List<Object> vs = values(value);
			if (vs.isEmpty()) {
				return op.equals("in") ? "1 = 0" : "1 = 1";
			}
			StringBuilder sb = new StringBuilder(c.expr).append(' ').append(op).append(" (");
			for (int i = 0; i < vs.size(); i++) {
				sb.append(i == 0 ? "?" : ", ?");
				params.add(OrmStore.toDb(c.prop, vs.get(i)));
			}
			return sb.append(')').toString();
		}
		if (op.equals("is null") || op.equals("is not null")) {
			return c.expr + " " + op;
		}
		if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
			return c.expr + (op.equals("=") ? " is null" : " is not null");
		}
		if (op.equals("like") || op.equals("not like") || op.equals("ftlike")) {
			params.add(op.equals("ftlike") ? "%" + value + "%" : String.valueOf(value));
			return c.expr + (op.equals("not like") ? " not like ?" : " like ?");
		}
		params.add(OrmStore.toDb(c.prop, value));
		return c.expr + " " + op + " ?";
	}

	private static List<Object> values(Object v) {
		List<Object> l = new ArrayList<>();
		if (v instanceof Collection) {
			l.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				l.add(Array.get(v, i));
			}
		} else if (v != null) {
			l.add(v);
		}
		return l;
	}

	/** Property names in the expression become columns; each ? takes the type of the property named before it. */
	private String expression(OrmStore.Query q, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		DynamicProperty last = null;
		int pi = 0;
		String s = expr;
		for (int i = 0; i < s.length();) {
			char ch = s.charAt(i);
			if (ch == '\'') {
				int j = s.indexOf('\'', i + 1);
				while (j > 0 && j + 1 < s.length() && s.charAt(j + 1) == '\'') {
					j = s.indexOf('\'', j + 2);
				}
				j = j < 0 ? s.length() - 1 : j;
				sb.append(s, i, j + 1);
				i = j + 1;
			} else if (ch == '?') {
				params.add(OrmStore.toDb(last, exprParams[pi++]));
				sb.append('?');
				i++;
			} else if (Character.isLetter(ch) || ch == '_') {
				int j = i;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
					j++;
				}
				String w = s.substring(i, j);
				int k = j;
				while (k < s.length() && s.charAt(k) == ' ') {
					k++;
				}
				if (WORDS.contains(w.toLowerCase()) || k < s.length() && s.charAt(k) == '(') {
					sb.append(w);
				} else {
					OrmStore.Col c = q.resolve(w);
					last = c.prop;
					sb.append(c.expr);
				}
				i = j;
			} else {
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		String s = expr != null ? expr + " " + Arrays.toString(exprParams) : property + " " + cp + " " + value;
		for (Object[] n : nests) {
			s = "(" + s + ") " + n[0] + " (" + n[1] + ")";
		}
		return s;
	}
}
