/*
 * Builds Ast nodes from the Lexer's tokens by recursive descent, with one method per grammar level
 * and a single position into the token list. Statements are chosen by their leading keyword,
 * falling back to an expression statement; expressions descend from assignment through the
 * conditional, six binary precedence levels, unary and postfix operators to primaries. Along the
 * way, names referenced as variables go into used and names introduced by declarations into
 * declared. Semicolons are optional, since end() only accepts one if present.
 */
package kd.isc.iscb.util.script.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.isc.iscb.util.script.core.ScriptError;
import kd.isc.iscb.util.script.parser.Ast.Expr;
import kd.isc.iscb.util.script.parser.Ast.Stmt;
import kd.isc.iscb.util.script.parser.Lexer.Token;

/** Recursive-descent parser of the script language. */
final class Parser {
	/**
	 * Reserved words cannot be variable, parameter or function names, nor appear as a bare name in
	 * an expression.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("var", "let", "const", "if", "else",
			"while", "do", "for", "return", "throw", "break", "continue", "function", "true", "false", "null", "try",
			"catch", "finally", "debugger", "typeof", "in"));
	private final List<Token> tokens;
	private int pos;
	final Set<String> used = new HashSet<String>();
	final Set<String> declared = new HashSet<String>();

	Parser(String text) {
		this.tokens = Lexer.scan(text);
	}

	List<Stmt> program() {
		List<Stmt> list = new ArrayList<Stmt>();
		while (peek().type != Lexer.EOF) {
			list.add(statement());
		}
		return list;
	}

	/**
	 * Parses one expression with an optional trailing semicolon; anything left after it is a
	 * syntax error.
	 */
	Expr expressionOnly() {
		Expr e = expression();
		accept(";");
		if (peek().type != Lexer.EOF) {
			throw fail(peek());
		}
		return e;
	}

	private Token peek() {
		return tokens.get(pos);
	}

	private Token next() {
		return tokens.get(pos++);
	}

	private boolean at(String op) {
		Token t = peek();
		// Matches operators and keywords by text but never a string literal, so the string "(" is
		// not a parenthesis.
		return t.type != Lexer.STR && t.text.equals(op);
	}

	private boolean accept(String op) {
		if (at(op)) {
			pos++;
			return true;
		}
		return false;
	}

	private Token expect(String op) {
		if (!at(op)) {
			throw fail(peek(), "'" + op + "' expected");
		}
		return next();
	}

	private String name() {
		Token t = next();
		if (t.type != Lexer.NAME || KEYWORDS.contains(t.text)) {
			throw fail(t, "name expected");
		}
		return t.text;
	}

	private static ScriptError fail(Token t) {
		return fail(t, null);
	}

	private static ScriptError fail(Token t, String what) {
		return Lexer.error(t.line, "unexpected " + t + (what == null ? "" : ", " + what));
	}

	private void end() {
		accept(";");
	}

	private Stmt statement() {
		Token t = peek();
		int line = t.line;
		if (t.type == Lexer.OP && t.text.equals("{")) {
			return block();
		}
		if (t.type == Lexer.NAME) {
			switch (t.text) {
			case "var": case "let": case "const": {
				pos++;
				Stmt s = varDecl(line);
				end();
				return s;
			}
			case "if": {
				pos++;
				expect("(");
				Expr c = expression();
				expect(")");
				Stmt a = statement();
				Stmt b = accept("else") ? statement() : null;
				return new Ast.If(line, c, a, b);
			}
			case "while": {
				pos++;
				expect("(");
				Expr c = expression();
				expect(")");
				return new Ast.Loop(line, null, c, null, statement(), false);
			}
			case "do": {
				pos++;
				Stmt body = statement();
				expect("while");
				expect("(");
				Expr c = expression();
				expect(")");
				end();
				return new Ast.Loop(line, null, c, null, body, true);
			}
			case "for":
				pos++;
				return forStatement(line);
			case "return": {
				pos++;
				Expr e = null;
				Token n = peek();
				// A return value must start on the return's own line; return followed by a
				// newline, ;, } or the end of script returns nothing.
				if (n.line == line && n.type != Lexer.EOF && !at(";") && !at("}")) {
					e = expression();
				}
				end();
				return new Ast.Jump(line, Ast.RETURN, e);
			}
			case "throw": {
				pos++;
				Expr e = expression();
				end();
				return new Ast.ThrowStmt(line, e);
			}
			case "break": case "continue":
				pos++;
				end();
				return new Ast.Jump(line, t.text.equals("break") ? Ast.BREAK : Ast.CONTINUE, null);
			case "debugger":
				pos++;
				end();
				return new Ast.Debugger(line);
			case "try":
				pos++;
				return tryStatement(line);
			case "function":
				// Only function followed by a name is a declaration; function ( here is parsed as
				// an expression statement.
				if (tokens.get(pos + 1).type == Lexer.NAME) {
					pos++;
					String n = name();
					declared.add(n);
					return new Ast.FunDecl(function(line, n));
				}
				break;
			default:
			}
		}
		// A lone ; becomes an empty block, which does nothing.
		if (accept(";")) {
			return new Ast.Block(line, new ArrayList<Stmt>());
		}
		Expr e = expression();
		end();
		return new Ast.ExprStmt(e);
	}

	private Ast.Block block() {
		int line = expect("{").line;
		List<Stmt> list = new ArrayList<Stmt>();
		while (!accept("}")) {
			if (peek().type == Lexer.EOF) {
				throw fail(peek(), "'}' expected");
			}
			list.add(statement());
		}
		return new Ast.Block(line, list);
	}

	private Stmt varDecl(int line) {
		List<String> names = new ArrayList<String>();
		List<Expr> inits = new ArrayList<Expr>();
		do {
			String n = name();
			declared.add(n);
			names.add(n);
			// Initializers are parsed with assignment(), not a comma list, so var a = 1, b = 2
			// splits at the comma.
			inits.add(accept("=") ? assignment() : null);
		} while (accept(","));
		return new Ast.Var(line, names, inits);
	}

	private Stmt forStatement(int line) {
		expect("(");
		// Remembers the position so the for-in probe can be undone and the text re-parsed as for
		// (init; cond; update).
		int mark = pos;
		boolean decl = accept("var") || accept("let") || accept("const");
		// for-in/of is recognised by a name followed by the NAME token in or of; without var, let
		// or const the loop assigns an existing variable.
		if (peek().type == Lexer.NAME && (tokens.get(pos + 1).text.equals("in") || tokens.get(pos + 1).text.equals("of"))
				&& tokens.get(pos + 1).type == Lexer.NAME) {
			String n = name();
			if (decl) {
				declared.add(n);
			} else {
				used.add(n);
			}
			boolean of = next().text.equals("of");
			Expr src = expression();
			expect(")");
			return new Ast.ForIn(line, n, decl, of, src, statement());
		}
		pos = mark;
		Stmt init = null;
		if (!at(";")) {
			init = (accept("var") || accept("let") || accept("const")) ? varDecl(line) : new Ast.ExprStmt(expression());
		}
		expect(";");
		// A missing condition or update is null; Loop treats a null condition as always true.
		Expr cond = at(";") ? null : expression();
		expect(";");
		Expr update = at(")") ? null : expression();
		expect(")");
		return new Ast.Loop(line, init, cond, update, statement(), false);
	}

	private Stmt tryStatement(int line) {
		Ast.Block body = block(), handler = null, fin = null;
		String n = null;
		if (accept("catch")) {
			// catch may omit its (name), and the error is then not bound.
			if (accept("(")) {
				n = name();
				declared.add(n);
				expect(")");
			}
			handler = block();
		}
		if (accept("finally")) {
			fin = block();
		}
		// A try needs catch, finally or both.
		if (handler == null && fin == null) {
			throw fail(peek(), "catch or finally expected");
		}
		return new Ast.Try(line, body, n, handler, fin);
	}

	private Ast.Fun function(int line, String n) {
		expect("(");
		List<String> params = new ArrayList<String>();
		if (!accept(")")) {
			do {
				String p = name();
				declared.add(p);
				params.add(p);
			} while (accept(","));
			expect(")");
		}
		// The body reuses the block's statement list; the Block node itself is dropped.
		return new Ast.Fun(line, n, params, block().body);
	}

	// ---------------------------------------------------------------- expressions

	Expr expression() {
		return assignment();
	}

	private Expr assignment() {
		Expr left = conditional();
		Token t = peek();
		// Assignment operators are = and the two-character +=, -=, *=, /= and %=; the compound
		// form keeps only the arithmetic character, so x += 2 becomes an Assign with op +.
		if (t.type == Lexer.OP && (t.text.equals("=") || t.text.length() == 2 && t.text.charAt(1) == '=' && "+-*/%".indexOf(t.text.charAt(0)) >= 0)) {
			if (!(left instanceof Ast.Ref)) {
				throw fail(t, "the left side cannot be assigned");
			}
			pos++;
			String op = t.text.equals("=") ? "=" : t.text.substring(0, 1);
			// Recursing into assignment makes = right-associative: a = b = 1 assigns 1 to b, then
			// to a.
			return new Ast.Assign(t.line, op, (Ast.Ref) left, assignment(), false);
		}
		return left;
	}

	private Expr conditional() {
		Expr c = binary(0);
		if (at("?")) {
			int line = next().line;
			// Both branches are full assignments, so a ? b = 1 : c = 2 parses.
			Expr a = assignment();
			expect(":");
			return new Ast.Cond(line, c, a, assignment());
		}
		return c;
	}

	/**
	 * Precedence from loosest to tightest; binary(level) parses one level and asks the next level
	 * for its operands.
	 */
	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=", "===", "!==" }, { "<", ">", "<=", ">=" },
			{ "+", "-" }, { "*", "/", "%" } };

	private Expr binary(int level) {
		if (level == LEVELS.length) {
			return unary();
		}
		Expr left = binary(level + 1);
		while (true) {
			Token t = peek();
			String op = null;
			if (t.type == Lexer.OP) {
				for (String o : LEVELS[level]) {
					if (o.equals(t.text)) {
						op = o;
					}
				}
			}
			if (op == null) {
				return left;
			}
			pos++;
			// The loop makes each level left-associative: 1 - 2 - 3 is (1 - 2) - 3, which is -4.
			left = new Ast.Binary(t.line, op, left, binary(level + 1));
		}
	}

	private Expr unary() {
		Token t = peek();
		if (t.type == Lexer.OP && (t.text.equals("!") || t.text.equals("-") || t.text.equals("+"))) {
			pos++;
			return new Ast.Unary(t.line, t.text, unary());
		}
		if (t.type == Lexer.NAME && t.text.equals("typeof")) {
			pos++;
			return new Ast.Unary(t.line, "typeof", unary());
		}
		// Prefix ++x and --x become an Assign with op + or - and the literal 1, and need an
		// assignable operand.
		if (t.type == Lexer.OP && (t.text.equals("++") || t.text.equals("--"))) {
			pos++;
			Expr e = unary();
			if (!(e instanceof Ast.Ref)) {
				throw fail(t, "the operand cannot be assigned");
			}
			return new Ast.Assign(t.line, t.text.substring(1), (Ast.Ref) e, new Ast.Literal(t.line, 1), false);
		}
		return postfix();
	}

	private Expr postfix() {
		Expr e = primary();
		while (true) {
			Token t = peek();
			if (accept(".")) {
				Token n = next();
				if (n.type != Lexer.NAME) {
					throw fail(n, "name expected");
				}
				// a.b becomes a Member with a string literal key, the same node a['b'] produces.
				e = new Ast.Member(t.line, e, new Ast.Literal(n.line, n.text));
			} else if (accept("[")) {
				Expr k = expression();
				expect("]");
				e = new Ast.Member(t.line, e, k);
			} else if (accept("(")) {
				List<Expr> args = new ArrayList<Expr>();
				if (!accept(")")) {
					do {
						args.add(assignment());
					} while (accept(","));
					expect(")");
				}
				e = new Ast.Call(t.line, e, args);
			} else if (t.type == Lexer.OP && (t.text.equals("++") || t.text.equals("--")) && e instanceof Ast.Ref) {
				pos++;
				return new Ast.Assign(t.line, t.text.substring(1), (Ast.Ref) e, new Ast.Literal(t.line, 1), true);
			} else {
				return e;
			}
		}
	}

	private Expr primary() {
		Token t = next();
		switch (t.type) {
		case Lexer.NUM:
		case Lexer.STR:
			return new Ast.Literal(t.line, t.value);
		case Lexer.NAME:
			switch (t.text) {
			case "true": return new Ast.Literal(t.line, Boolean.TRUE);
			case "false": return new Ast.Literal(t.line, Boolean.FALSE);
			case "null": return new Ast.Literal(t.line, null);
			// A function in an expression may be anonymous or named.
			case "function": return function(t.line, at("(") ? null : name());
			default:
				if (KEYWORDS.contains(t.text)) {
					throw fail(t);
				}
				used.add(t.text);
				return new Ast.Name(t.line, t.text);
			}
		case Lexer.OP:
			if (t.text.equals("(")) {
				Expr e = expression();
				expect(")");
				return e;
			}
			if (t.text.equals("[")) {
				List<Expr> items = new ArrayList<Expr>();
				while (!accept("]")) {
					items.add(assignment());
					// Elements need commas between them, but a trailing comma is allowed: [1, 2,]
					// has two items.
					if (!at("]")) {
						expect(",");
					}
				}
				return new Ast.ArrayLit(t.line, items);
			}
			if (t.text.equals("{")) {
				List<String> keys = new ArrayList<String>();
				List<Expr> values = new ArrayList<Expr>();
				while (!accept("}")) {
					Token k = next();
					// Keys may be names, keywords, numbers or strings, taken by their text, so {1:
					// x} gets the key "1"; a trailing comma is allowed here too.
					if (k.type == Lexer.EOF || k.type == Lexer.OP) {
						throw fail(k, "property name expected");
					}
					keys.add(k.type == Lexer.NUM ? k.text : k.text);
					expect(":");
					values.add(assignment());
					if (!at("}")) {
						expect(",");
					}
				}
				return new Ast.ObjectLit(t.line, keys, values);
			}
			throw fail(t);
		default:
			throw fail(t);
		}
	}
}
