/*
 * Parses script text once, either as a single expression or as a list of statements, and keeps
 * each name the program reads but never declares in an unmodifiable context map, bound to its
 * compile-context value or else to a Reference. exec installs this program and a fresh root Scope
 * on the LifeScriptContext, runs function declarations first and then the other statements, and
 * finally restores the caller's program, scopes and line. Breakpoints are line numbers held in a
 * concurrent set, and before each statement beforeLine hands them to the DebugCoordinator when
 * that line is marked.
 */
package kd.isc.iscb.util.script.parser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.isc.iscb.util.script.BreakpointManager;
import kd.isc.iscb.util.script.DebuggableResource;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.ScriptError;
import kd.isc.iscb.util.script.encoding.Murmur;
import kd.isc.iscb.util.script.feature.control.advanced.DebugCoordinator;

/** A parsed program: its statements, compile context, source and breakpoints. */
public final class Program implements DebuggableResource {
	private final List<Ast.Stmt> body;
	private final Ast.Expr expr;
	private final Map<String, Object> compileCtx;
	private final Map<String, Object> context;
	private final ScriptReader reader;
	private final boolean simple;
	/**
	 * Backed by ConcurrentHashMap, so lines can be attached or detached while exec is checking
	 * them.
	 */
	private final Set<Integer> breakpoints = ConcurrentHashMap.newKeySet();

	private Program(String text, Map<String, Object> compileCtx, boolean simple) {
		Parser p = new Parser(text);
		this.simple = simple;
		this.expr = simple ? p.expressionOnly() : null;
		this.body = simple ? null : p.program();
		// A null or empty compile context is stored as null, so getCompileContext then returns
		// null rather than an empty map; any other context is copied, so later changes to the
		// caller's map do not reach this program.
		this.compileCtx = compileCtx == null || compileCtx.isEmpty() ? null : new HashMap<String, Object>(compileCtx);
		Map<String, Object> free = new HashMap<String, Object>();
		// For a program that uses a and b and declares neither, with compile context {a: 1}, the
		// context becomes {a: 1, b: Reference b}; a null value in the compile context also gives a
		// Reference.
		for (String n : p.used) {
			if (!p.declared.contains(n)) {
				Object v = this.compileCtx == null ? null : this.compileCtx.get(n);
				free.put(n, v == null ? Reference.create(n) : v);
			}
		}
		this.context = Collections.unmodifiableMap(free);
		Supplier<String> account = BreakpointManager.ACCOUNT_ID.get();
		// The id is the 32-bit Murmur hash of the text, followed by "@" and the account when
		// ACCOUNT_ID holds a supplier, so the same text under two accounts gets two ids.
		this.reader = new ScriptReader(Murmur.calc32(text) + (account == null ? "" : "@" + account.get()), text);
		// A registered BreakpointManager may attach breakpoints to the new program; when REF holds
		// null none are attached.
		BreakpointManager bm = BreakpointManager.REF.get();
		if (bm != null) {
			bm.attachBreakpoints(this);
		}
	}

	public static Program parse(String text, Map<String, Object> compileCtx) {
		return new Program(text, compileCtx, false);
	}

	public static Program parseExpression(String text, Map<String, Object> compileCtx) {
		return new Program(text, compileCtx, true);
	}

	/** The names the program reads from outside: compile-context values, else References. */
	public Map<String, Object> getContext() {
		return context;
	}

	public Map<String, Object> getCompileContext() {
		return compileCtx;
	}

	public boolean isSimple() {
		return simple;
	}

	public ScriptReader getReader() {
		return reader;
	}

	/** Runs the program; the result is the value of a top-level return, else of a final expression. */
	public Object exec(LifeScriptContext c) {
		// The caller's program, scopes and line are saved so the finally block can put them back,
		// which nested exec calls rely on.
		Program p = c.getProgram();
		Scope s = c.getScope(), r = c.getRoot();
		int line = c.getLine();
		// Each run gets a new parentless root scope, so top-level variables never carry over
		// between runs.
		Scope root = new Scope(null);
		c.setProgram(this);
		c.setScope(root);
		c.setRoot(root);
		try {
			if (simple) {
				return expr.eval(c);
			}
			Ast.Frame f = new Ast.Frame();
			Object last = null;
			// Function declarations run in a first pass, so a statement can call a function
			// declared further down.
			for (Ast.Stmt st : body) {
				if (st instanceof Ast.FunDecl) {
					st.exec(c, f);
				}
			}
			for (Ast.Stmt st : body) {
				if (st instanceof Ast.FunDecl) {
					continue;
				}
				c.setLine(st.line);
				beforeLine(c, st.line, false);
				// Cleared before each statement so an earlier expression's value cannot become
				// this statement's result.
				f.last = null;
				Object x = st.exec(c, f);
				// A top-level return ends the run with f.ret; any other non-null signal means
				// break or continue had no loop.
				if (x == Ast.RETURN) {
					return f.ret;
				}
				if (x != null) {
					throw new ScriptError("Script error at line " + st.line + ": break or continue outside a loop");
				}
				// Any statement that is not an expression statement resets the result to null.
				last = st instanceof Ast.ExprStmt ? f.last : null;
			}
			return last;
		} finally {
			c.setProgram(p);
			c.setScope(s);
			c.setRoot(r);
			c.setLine(line);
		}
	}

	/** Evaluates an expression program in the caller's current scope (for #{expr} templates). */
	public Object evalInScope(LifeScriptContext c) {
		// Unlike exec, this keeps the caller's program and scopes; it needs an expression program,
		// since expr is null otherwise.
		return expr.eval(c);
	}

	/** Assigns to the program when it is a single assignable expression. */
	public void store(LifeScriptContext c, Object value) {
		// Assignable only when the program is an expression, or a body of exactly one expression
		// statement, and that expression is a Ref.
		Ast.Expr e = simple ? expr : body.size() == 1 && body.get(0) instanceof Ast.ExprStmt ? ((Ast.ExprStmt) body.get(0)).e : null;
		if (!(e instanceof Ast.Ref)) {
			throw new ScriptError("Script error: " + reader.getLine(1) + " cannot be assigned");
		}
		Program p = c.getProgram();
		Scope s = c.getScope(), r = c.getRoot();
		c.setProgram(this);
		// The Ref is assigned with no scope or root, so the caller's locals are not used; the
		// saved values come back afterward.
		c.setScope(null);
		c.setRoot(null);
		try {
			((Ast.Ref) e).assign(c, value);
		} finally {
			c.setProgram(p);
			c.setScope(s);
			c.setRoot(r);
		}
	}

	void beforeLine(LifeScriptContext c, int line, boolean always) {
		// always forces the hook; otherwise the isEmpty test skips the lookup when no breakpoint
		// exists, and the debugger is asked only when a coordinator is registered and enabled.
		if (always || !breakpoints.isEmpty() && breakpoints.contains(line)) {
			DebugCoordinator dc = DebugCoordinator.REF.get();
			if (dc != null && dc.isDebuggerEnabled()) {
				dc.handleBreakpoint(reader, line, c, collectBreakpoints());
			}
		}
	}

	public void attachBreakpoint(int line) {
		breakpoints.add(line);
	}

	public void detachBreakpoint(int line) {
		breakpoints.remove(line);
	}

	public Set<Integer> collectBreakpoints() {
		// A sorted copy, so callers see ascending lines and cannot change the live set.
		return new TreeSet<Integer>(breakpoints);
	}

	public String getResourceId() {
		return reader.getId();
	}

	public void attachBreakpoints(List<Integer> lines) {
		// A null list is ignored; duplicate lines collapse in the set.
		if (lines != null) {
			breakpoints.addAll(lines);
		}
	}
}
