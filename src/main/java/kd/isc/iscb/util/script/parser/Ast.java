/*
 * Holds the syntax tree the parser builds and evaluates it directly against a LifeScriptContext,
 * which carries the current scope, root, program and line. Expressions return values from eval;
 * statements return null to continue, or a BREAK, CONTINUE or RETURN marker that blocks, loops and
 * calls pass up or consume, with a returned value parked in the per-call Frame. Before each
 * statement the line is set and the program's beforeLine hook runs, and each loop step checks
 * cancellation and, when memory is short, the script's size. Script functions become Closures that
 * capture their defining scope.
 */
package kd.isc.iscb.util.script.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeCalculator;
import kd.isc.iscb.util.script.CancelSignal;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.ScriptContextWrapper;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Ops;
import kd.isc.iscb.util.script.core.ScriptError;
import kd.isc.iscb.util.script.feature.control.loop.Throw;

/** The tree of a parsed program, and its evaluation. */
final class Ast {
	private Ast() {
	}

	/**
	 * Markers compared by identity: a statement signals break, continue or return by returning one
	 * of these objects.
	 */
	static final Object BREAK = new Object(), CONTINUE = new Object(), RETURN = new Object();

	abstract static class Node {
		/**
		 * Source line of the construct; it becomes the context's current line and appears in error
		 * messages.
		 */
		final int line;

		Node(int line) {
			this.line = line;
		}
	}

	abstract static class Expr extends Node {
		Expr(int line) {
			super(line);
		}

		abstract Object eval(LifeScriptContext c);
	}

	/** An expression that can be assigned to. */
	abstract static class Ref extends Expr {
		Ref(int line) {
			super(line);
		}

		abstract void assign(LifeScriptContext c, Object v);
	}

	abstract static class Stmt extends Node {
		Stmt(int line) {
			super(line);
		}

		/** null, BREAK, CONTINUE or RETURN (the value is in Frame.ret). */
		abstract Object exec(LifeScriptContext c, Frame f);
	}

	/** Per-call state: the return value. */
	static final class Frame {
		/**
		 * ret receives the value of the latest executed return; last receives each expression
		 * statement's value.
		 */
		Object ret, last;
	}

	static ScriptError error(int line, String msg) {
		return new ScriptError("Script error at line " + line + ": " + msg);
	}

	static void checkCancel() {
		CancelSignal s = CancelSignal.REF.get();
		if (s != null) {
			s.check();
		}
	}

	/** The most a script's values may hold while memory is short (when MemoryControl is enabled). */
	static final long MEMORY_LIMIT = 64L << 20;

	/** At each loop step: the cancel signal, and every 1024 steps the size of the script's values. */
	static void checkLoop(LifeScriptContext c, int step) {
		checkCancel();
		// step & 1023 is zero only at multiples of 1024, so the costly size measurement runs at
		// steps 1024, 2048 and so on, and only when memory is reported short.
		if ((step & 1023) == 0 && MemoryUtil.isMemoryShort()) {
			MemoryControl m = MemoryControl.REF.get();
			// Scope and runtime are sized together as one array; nothing is measured when no
			// MemoryControl is installed or it is disabled.
			if (m != null && m.isEnabled() && ObjectSizeCalculator.sizeOf(new Object[] { c.getScope(), c.getRuntime() }) > MEMORY_LIMIT) {
				throw error(c.getLine(), "memory is short and the script's values exceed " + (MEMORY_LIMIT >> 20) + " MB");
			}
		}
	}

	/** Runs statements of one block, declaring its functions first. */
	static Object run(List<Stmt> body, LifeScriptContext c, Frame f) {
		// The first pass binds every function declaration in the block, so a call may appear above
		// the function it calls.
		for (Stmt s : body) {
			if (s instanceof FunDecl) {
				s.exec(c, f);
			}
		}
		for (Stmt s : body) {
			if (!(s instanceof FunDecl)) {
				Program p = c.getProgram();
				c.setLine(s.line);
				p.beforeLine(c, s.line, false);
				Object r = s.exec(c, f);
				// Any marker ends the block at once and goes to the caller; null means go on to
				// the next statement.
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- statements

	static final class Block extends Stmt {
		final List<Stmt> body;

		Block(int line, List<Stmt> body) {
			super(line);
			this.body = body;
		}

		/**
		 * A block runs in its parent's scope; run opens no new one.
		 */
		Object exec(LifeScriptContext c, Frame f) {
			return run(body, c, f);
		}
	}

	static final class ExprStmt extends Stmt {
		final Expr e;

		ExprStmt(Expr e) {
			super(e.line);
			this.e = e;
		}

		Object exec(LifeScriptContext c, Frame f) {
			f.last = e.eval(c);
			return null;
		}
	}

	static final class Var extends Stmt {
		final List<String> names;
		final List<Expr> inits;

		Var(int line, List<String> names, List<Expr> inits) {
			super(line);
			this.names = names;
			this.inits = inits;
		}

		Object exec(LifeScriptContext c, Frame f) {
			// names and inits are parallel lists; a missing initializer (null) declares the name
			// with the value null.
			for (int i = 0; i < names.size(); i++) {
				Expr e = inits.get(i);
				c.declare(names.get(i), e == null ? null : e.eval(c));
			}
			return null;
		}
	}

	static final class If extends Stmt {
		final Expr cond;
		final Stmt then, otherwise;

		If(int line, Expr cond, Stmt then, Stmt otherwise) {
			super(line);
			this.cond = cond;
			this.then = then;
			this.otherwise = otherwise;
		}

		Object exec(LifeScriptContext c, Frame f) {
			if (Ops.truthy(cond.eval(c))) {
				return step(then, c, f);
			}
			return otherwise == null ? null : step(otherwise, c, f);
		}
	}

	/** Runs a nested statement, keeping the line current. */
	static Object step(Stmt s, LifeScriptContext c, Frame f) {
		// A Block sets lines per statement inside run, so only a single statement gets its line
		// and beforeLine call here.
		if (!(s instanceof Block)) {
			c.setLine(s.line);
			c.getProgram().beforeLine(c, s.line, false);
		}
		return s.exec(c, f);
	}

	static final class Loop extends Stmt {
		final Stmt init;
		final Expr cond, update;
		final Stmt body;
		final boolean doWhile;

		Loop(int line, Stmt init, Expr cond, Expr update, Stmt body, boolean doWhile) {
			super(line);
			this.init = init;
			this.cond = cond;
			this.update = update;
			this.body = body;
			this.doWhile = doWhile;
		}

		Object exec(LifeScriptContext c, Frame f) {
			if (init != null) {
				init.exec(c, f);
			}
			// first forces one pass of a do-while before cond is evaluated; a null cond, as in for
			// (;;), loops until break or return.
			boolean first = doWhile;
			int n = 0;
			while (first || cond == null || Ops.truthy(cond.eval(c))) {
				first = false;
				// n counts from 1, so the memory check first fires on the 1024th step.
				checkLoop(c, ++n);
				Object r = step(body, c, f);
				// CONTINUE is neither break nor return, so it falls through to the update and the
				// next test.
				if (r == BREAK) {
					break;
				}
				if (r == RETURN) {
					return r;
				}
				if (update != null) {
					update.eval(c);
				}
			}
			return null;
		}
	}

	/** for (var x in obj) (keys or indexes) and for (var x of obj) (values). */
	static final class ForIn extends Stmt {
		final String name;
		final boolean declare, of;
		final Expr source;
		final Stmt body;

		ForIn(int line, String name, boolean declare, boolean of, Expr source, Stmt body) {
			super(line);
			this.name = name;
			this.declare = declare;
			this.of = of;
			this.source = source;
			this.body = body;
		}

		@SuppressWarnings("rawtypes")
		Object exec(LifeScriptContext c, Frame f) {
			// Items are copied into a list before the loop, so the body iterates over what the
			// source held at this point.
			Object src = source.eval(c);
			List<Object> items = new ArrayList<Object>();
			// A Map yields keys or values in its own order; a Collection or array yields 0-based
			// positions or elements; null yields nothing, so the body never runs.
			if (src instanceof Map) {
				items.addAll(of ? ((Map) src).values() : ((Map) src).keySet());
			} else if (src instanceof Collection) {
				int i = 0;
				for (Object o : (Collection) src) {
					items.add(of ? o : (Object) Integer.valueOf(i++));
				}
			} else if (src != null && src.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(src); i++) {
					items.add(of ? Array.get(src, i) : (Object) Integer.valueOf(i));
				}
			} else if (src != null) {
				// Any other non-null value, such as a string or a number, cannot be iterated.
				throw error(line, "cannot iterate over " + src);
			}
			int n = 0;
			for (Object o : items) {
				checkLoop(c, ++n);
				// A declaring loop makes a new binding each step; otherwise the existing variable
				// is assigned.
				if (declare) {
					c.declare(name, o);
				} else {
					c.assign(name, o);
				}
				Object r = step(body, c, f);
				if (r == BREAK) {
					break;
				}
				if (r == RETURN) {
					return r;
				}
			}
			return null;
		}
	}

	static final class Jump extends Stmt {
		final Object kind;
		final Expr value;

		Jump(int line, Object kind, Expr value) {
			super(line);
			this.kind = kind;
			this.value = value;
		}

		Object exec(LifeScriptContext c, Frame f) {
			if (kind == RETURN) {
				f.ret = value == null ? null : value.eval(c);
			}
			return kind;
		}
	}

	static final class ThrowStmt extends Stmt {
		final Expr value;

		ThrowStmt(int line, Expr value) {
			super(line);
			this.value = value;
		}

		Object exec(LifeScriptContext c, Frame f) {
			Object v = value.eval(c);
			// Runtime exceptions are rethrown unchanged, other throwables become a ScriptError
			// with the original as cause, and any other value goes into a ScriptError with a
			// message from Throw.toMessage.
			if (v instanceof RuntimeException) {
				throw (RuntimeException) v;
			}
			if (v instanceof Throwable) {
				throw new ScriptError(((Throwable) v).getMessage(), v, (Throwable) v);
			}
			throw new ScriptError(Throw.toMessage(v), v, null);
		}
	}

	static final class Try extends Stmt {
		final Block body, handler, fin;
		final String name;

		Try(int line, Block body, String name, Block handler, Block fin) {
			super(line);
			this.body = body;
			this.name = name;
			this.handler = handler;
			this.fin = fin;
		}

		Object exec(LifeScriptContext c, Frame f) {
			// The scope at entry is saved so the handler and the finally block run in it whatever
			// scope the failed body left set.
			Scope scope = c.getScope();
			try {
				return body.exec(c, f);
			} catch (RuntimeException e) {
				// Without a handler the exception propagates after the finally block; a
				// TaskCancelException is never caught by a script.
				if (handler == null || e instanceof TaskCancelException) {
					throw e;
				}
				c.setScope(scope);
				// The catch variable gets the error's script value when it carries one, otherwise
				// the Java exception itself.
				Object v = e instanceof ScriptError && ((ScriptError) e).getValue() != null ? ((ScriptError) e).getValue() : e;
				if (name != null) {
					// Put straight into the saved scope, so the name stays visible after the catch
					// block.
					scope.put(name, v);
				}
				return handler.exec(c, f);
			} finally {
				if (fin != null) {
					c.setScope(scope);
					fin.exec(c, f);
				}
			}
		}
	}

	static final class Debugger extends Stmt {
		Debugger(int line) {
			super(line);
		}

		Object exec(LifeScriptContext c, Frame f) {
			// true tells the hook this is an explicit debugger stop, not an ordinary line.
			c.getProgram().beforeLine(c, line, true);
			return null;
		}
	}

	static final class FunDecl extends Stmt {
		final Fun fun;

		FunDecl(Fun fun) {
			super(fun.line);
			this.fun = fun;
		}

		Object exec(LifeScriptContext c, Frame f) {
			// run calls this in its first pass, binding the closure in the current scope.
			c.getScope().put(fun.name, fun.eval(c));
			return null;
		}
	}

	// ---------------------------------------------------------------- expressions

	static final class Literal extends Expr {
		final Object value;

		Literal(int line, Object value) {
			super(line);
			this.value = value;
		}

		Object eval(LifeScriptContext c) {
			return value;
		}
	}

	static final class Name extends Ref {
		final String name;

		Name(int line, String name) {
			super(line);
			this.name = name;
		}

		Object eval(LifeScriptContext c) {
			c.setLine(line);
			return c.lookup(name);
		}

		void assign(LifeScriptContext c, Object v) {
			c.setLine(line);
			c.assign(name, v);
		}
	}

	static final class Member extends Ref {
		final Expr target;
		final Expr key;

		Member(int line, Expr target, Expr key) {
			super(line);
			this.target = target;
			this.key = key;
		}

		Object eval(LifeScriptContext c) {
			Object t = target.eval(c);
			Object k = key.eval(c);
			try {
				// A string key reads a member by name, as a.b or a['b'] do; any other key, such as
				// a number, reads by index.
				return k instanceof String ? Ops.getMember(t, (String) k) : Ops.getIndex(t, k);
			} catch (Ops.Fault e) {
				throw error(line, e.getMessage());
			}
		}

		void assign(LifeScriptContext c, Object v) {
			Object t = target.eval(c);
			Object k = key.eval(c);
			try {
				Ops.setIndex(t, k, v);
			} catch (Ops.Fault e) {
				throw error(line, e.getMessage());
			}
		}
	}

	static final class Call extends Expr {
		final Expr callee;
		final List<Expr> args;

		Call(int line, Expr callee, List<Expr> args) {
			super(line);
			this.callee = callee;
			this.args = args;
		}

		Object eval(LifeScriptContext c) {
			Object[] a;
			Object r;
			// For obj.m(...) the target, then the name, then the arguments are evaluated, and
			// Ops.callMethod receives the target as receiver.
			if (callee instanceof Member) {
				Member m = (Member) callee;
				Object t = m.target.eval(c);
				Object k = m.key.eval(c);
				a = args(c);
				c.setLine(line);
				try {
					r = Ops.callMethod(c, t, Ops.str(k), a);
				} catch (Ops.Fault e) {
					throw error(line, e.getMessage());
				}
			} else {
				Object fn = callee.eval(c);
				a = args(c);
				// Only NativeFunction values, script closures included, can be called; the callee
				// is evaluated before the arguments.
				if (!(fn instanceof NativeFunction)) {
					throw error(line, (callee instanceof Name ? ((Name) callee).name : String.valueOf(fn)) + " is not a function");
				}
				c.setLine(line);
				r = ((NativeFunction) fn).call(c, a);
			}
			// Reset after the call so later errors in this expression report this line, not one
			// inside the callee.
			c.setLine(line);
			return r;
		}

		private Object[] args(LifeScriptContext c) {
			Object[] a = new Object[args.size()];
			for (int i = 0; i < a.length; i++) {
				a[i] = args.get(i).eval(c);
			}
			return a;
		}
	}

	static final class Unary extends Expr {
		final String op;
		final Expr e;

		Unary(int line, String op, Expr e) {
			super(line);
			this.op = op;
			this.e = e;
		}

		Object eval(LifeScriptContext c) {
			Object v = e.eval(c);
			try {
				return apply(v);
			} catch (Ops.Fault | ArithmeticException x) {
				throw error(line, x.getMessage());
			}
		}

		private Object apply(Object v) {
			switch (op) {
			case "!":
				return !Ops.truthy(v);
			case "-":
				return Ops.arith('-', 0, v);
			case "+":
				return Ops.num(v);
			// typeof gives "object" for null, lists and maps, "number", "string" or "boolean" for
			// those types, and "function" for callables.
			default: // typeof
				if (v == null) {
					return "object";
				}
				if (v instanceof Number) {
					return "number";
				}
				if (v instanceof CharSequence) {
					return "string";
				}
				if (v instanceof Boolean) {
					return "boolean";
				}
				return v instanceof NativeFunction ? "function" : "object";
			}
		}
	}

	static final class Binary extends Expr {
		final String op;
		final Expr a, b;

		Binary(int line, String op, Expr a, Expr b) {
			super(line);
			this.op = op;
			this.a = a;
			this.b = b;
		}

		Object eval(LifeScriptContext c) {
			Object x = a.eval(c);
			// If x is falsy, x && y returns x itself without evaluating y; || likewise returns an
			// operand, not a boolean.
			if (op.equals("&&")) {
				return Ops.truthy(x) ? b.eval(c) : x;
			}
			if (op.equals("||")) {
				return Ops.truthy(x) ? x : b.eval(c);
			}
			Object y = b.eval(c);
			try {
				return apply(op, x, y);
			} catch (Ops.Fault | ArithmeticException e) {
				throw error(line, e.getMessage());
			}
		}
	}

	/**
	 * Shared by Binary and compound assignment; a comparison with a null operand is false in every
	 * direction, so null < 1 and null >= 1 are both false.
	 */
	static Object apply(String op, Object x, Object y) {
		switch (op) {
		case "+": return Ops.add(x, y);
		case "-": case "*": case "/": case "%": return Ops.arith(op.charAt(0), x, y);
		case "==": return Ops.looseEquals(x, y);
		case "!=": return !Ops.looseEquals(x, y);
		case "===": return Ops.strictEquals(x, y);
		case "!==": return !Ops.strictEquals(x, y);
		case "<": return x != null && y != null && Ops.compare(x, y) < 0;
		case ">": return x != null && y != null && Ops.compare(x, y) > 0;
		case "<=": return x != null && y != null && Ops.compare(x, y) <= 0;
		default: return x != null && y != null && Ops.compare(x, y) >= 0;
		}
	}

	static final class Cond extends Expr {
		final Expr cond, a, b;

		Cond(int line, Expr cond, Expr a, Expr b) {
			super(line);
			this.cond = cond;
			this.a = a;
			this.b = b;
		}

		Object eval(LifeScriptContext c) {
			return Ops.truthy(cond.eval(c)) ? a.eval(c) : b.eval(c);
		}
	}

	/** target = v, target op= v, ++target, target++ (op is "=" or an arithmetic operator). */
	static final class Assign extends Expr {
		final String op;
		final Ref target;
		final Expr value;
		final boolean postfix;

		Assign(int line, String op, Ref target, Expr value, boolean postfix) {
			super(line);
			this.op = op;
			this.target = target;
			this.value = value;
			this.postfix = postfix;
		}

		Object eval(LifeScriptContext c) {
			try {
				if (op.equals("=")) {
					Object v = value.eval(c);
					target.assign(c, v);
					return v;
				}
				Ref t = target;
				// Object and key are evaluated once and frozen as literals, so in a[i++] += 1 i++
				// runs once and the same slot is read and written.
				if (t instanceof Member) {
					Member m = (Member) t;
					t = new Member(line, new Literal(line, m.target.eval(c)), new Literal(line, m.key.eval(c)));
				}
				Object old = t.eval(c);
				Object v = apply(op, old, value.eval(c));
				t.assign(c, v);
				// x++ yields the value before the update, ++x and x += n the value after; ++ and
				// -- arrive as op + or - with the value 1.
				return postfix ? old : v;
			} catch (Ops.Fault | ArithmeticException e) {
				throw error(line, e.getMessage());
			}
		}
	}

	static final class ObjectLit extends Expr {
		final List<String> keys;
		final List<Expr> values;

		ObjectLit(int line, List<String> keys, List<Expr> values) {
			super(line);
			this.keys = keys;
			this.values = values;
		}

		Object eval(LifeScriptContext c) {
			// LinkedHashMap keeps the literal's key order; a repeated key keeps its first position
			// and its last value.
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (int i = 0; i < keys.size(); i++) {
				m.put(keys.get(i), values.get(i).eval(c));
			}
			return m;
		}
	}

	static final class ArrayLit extends Expr {
		final List<Expr> items;

		ArrayLit(int line, List<Expr> items) {
			super(line);
			this.items = items;
		}

		Object eval(LifeScriptContext c) {
			List<Object> l = new ArrayList<Object>(items.size());
			for (Expr e : items) {
				l.add(e.eval(c));
			}
			return l;
		}
	}

	/** function name(params) { body }, as a declaration or a value. */
	static final class Fun extends Expr {
		final String name;
		final List<String> params;
		final List<Stmt> body;

		Fun(int line, String name, List<String> params, List<Stmt> body) {
			super(line);
			this.name = name;
			this.params = params;
			this.body = body;
		}

		Object eval(LifeScriptContext c) {
			// Each evaluation captures the current scope, so closures made in different calls see
			// different variables.
			return new Closure(this, c.getScope(), c.getProgram());
		}
	}

	/** A script function value; callable from Java as a NativeFunction. */
	static final class Closure implements NativeFunction {
		final Fun fun;
		final Scope scope;
		final Program program;

		Closure(Fun fun, Scope scope, Program program) {
			this.fun = fun;
			this.scope = scope;
			this.program = program;
		}

		public String name() {
			return fun.name == null ? "function" : fun.name;
		}

		public Object call(ScriptContext ctx, Object[] args) {
			checkCancel();
			// A plain ScriptContext from Java is wrapped so the function can run outside a running
			// script.
			LifeScriptContext c = ctx instanceof LifeScriptContext ? (LifeScriptContext) ctx
					: new LifeScriptContext(new ScriptContextWrapper(ctx, false));
			Program p = c.getProgram();
			Scope s = c.getScope(), r = c.getRoot();
			int line = c.getLine();
			// Parameters live in a child of the captured scope, not the caller's; missing
			// arguments are null and extra ones are ignored.
			Scope local = new Scope(scope);
			for (int i = 0; i < fun.params.size(); i++) {
				local.put(fun.params.get(i), i < args.length ? args[i] : null);
			}
			c.setProgram(program);
			c.setScope(local);
			// With no root set yet, the captured scope serves as root for this call.
			if (r == null) {
				c.setRoot(scope);
			}
			try {
				Frame f = new Frame();
				// Only a RETURN marker yields a value; falling off the end gives null, and the
				// finally block restores the caller's program, scope, root and line even on error.
				return run(fun.body, c, f) == RETURN ? f.ret : null;
			} finally {
				c.setProgram(p);
				c.setScope(s);
				c.setRoot(r);
				c.setLine(line);
			}
		}

		public String toString() {
			return "function " + name() + "()";
		}
	}
}
