/*
 * Holds the state that one script evaluation reads and writes: the running program, the root and
 * current local scopes, and the current line used in error messages. The setters must install the
 * program, root and scope before declare is used, because it dereferences them without null
 * checks. All javax.script attribute calls go through the same name resolution and ignore their
 * scope argument, so the context acts as a single engine scope. The two Bindings fields are only
 * stored and returned. Values that are Evaluators are computed against this context each time they
 * are read.
 */
package kd.isc.iscb.util.script;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;

import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.ScriptError;
import kd.isc.iscb.util.script.parser.Program;
import kd.isc.iscb.util.script.parser.Scope;

/**
 * The engine's ScriptContext: the runtime Context of one evaluation plus the running program, its local
 * scopes and the current line. Names resolve through the local scopes, the program's compile context
 * (constants, or References into the runtime context), the runtime context, then the global registry.
 */
public class LifeScriptContext implements ScriptContext {
	private final Context runtime;
	private Program program;
	private Scope scope;
	private Scope root;
	private int line;
	private Bindings engineBindings, globalBindings;
	private Writer writer = new PrintWriter(System.out, true), errorWriter = new PrintWriter(System.err, true);
	private Reader reader = new InputStreamReader(System.in);

	public LifeScriptContext(Context runtime) {
		this.runtime = runtime;
	}

	public Context getRuntime() {
		return runtime;
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public Scope getRoot() {
		return root;
	}

	public void setRoot(Scope root) {
		this.root = root;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	/** Value of a name; an error if it is not defined anywhere. */
	public Object lookup(String name) {
		// A one-slot array lets find report both whether the name exists and its value, because a
		// defined name may hold null.
		Object[] out = new Object[1];
		if (find(name, out)) {
			return out[0];
		}
		throw new ScriptError("Script error at line " + line + ": " + name + " is not defined");
	}

	public boolean find(String name, Object[] out) {
		// scope.find gives the innermost scope that declares the name, so a local shadows compile
		// constants, runtime names and globals.
		Scope s = scope == null ? null : scope.find(name);
		if (s != null) {
			out[0] = s.get(name);
			return true;
		}
		Map<String, Object> cc = program == null ? null : program.getCompileContext();
		if (cc != null && cc.containsKey(name)) {
			Object v = cc.get(name);
			// A Reference here is only a marker: the value is read from the runtime context under
			// the same name.
			out[0] = resolve(v instanceof Reference ? runtime.get(name) : v);
			return true;
		}
		if (runtime.contains(name)) {
			out[0] = resolve(runtime.get(name));
			return true;
		}
		// Simple programs see only names registered for the simple engine. A global registered
		// under the name but mapped to null counts as undefined.
		Object g = Script.global(name, program != null && program.isSimple());
		if (g != null) {
			out[0] = resolve(g);
			return true;
		}
		return false;
	}

	private Object resolve(Object v) {
		return v instanceof Evaluator ? ((Evaluator) v).eval(this) : v;
	}

	/** name = value: a local if declared, else a Reference or a name of the runtime context. */
	public void assign(String name, Object value) {
		Scope s = scope == null ? null : scope.find(name);
		if (s != null) {
			s.put(name, value);
			return;
		}
		Map<String, Object> cc = program == null ? null : program.getCompileContext();
		// Compile-context names other than References are constants, even if the runtime context
		// also has that name.
		if (cc != null && cc.containsKey(name) && !(cc.get(name) instanceof Reference)) {
			throw new ScriptError("Script error at line " + line + ": " + name + " is a constant");
		}
		// When the runtime context refuses the name, the value becomes a variable of the root
		// scope. Without a root, the name is read-only.
		if (!runtime.set(name, value)) {
			if (root == null) {
				throw new ScriptError("Script error at line " + line + ": " + name + " is read-only");
			}
			root.put(name, value);
		}
	}

	/** var name = value. At top level a name that is a Reference or lives in the runtime context is written there. */
	public void declare(String name, Object value) {
		// Only top-level declarations can write through to the runtime context. If runtime.set
		// refuses, or the declaration is nested, the name becomes a local of the current scope.
		if (scope == root) {
			Map<String, Object> cc = program.getCompileContext();
			boolean ref = cc != null && cc.get(name) instanceof Reference;
			if ((ref || runtime.contains(name)) && runtime.set(name, value)) {
				return;
			}
		}
		scope.put(name, value);
	}

	public void setBindings(Bindings bindings, int scope) {
		if (scope == GLOBAL_SCOPE) {
			globalBindings = bindings;
		} else {
			engineBindings = bindings;
		}
	}

	public Bindings getBindings(int scope) {
		return scope == GLOBAL_SCOPE ? globalBindings : engineBindings;
	}

	public void setAttribute(String name, Object value, int scope) {
		// Setting an attribute is a script assignment, so it throws on constants and read-only
		// names.
		assign(name, value);
	}

	public Object getAttribute(String name, int scope) {
		return getAttribute(name);
	}

	public Object removeAttribute(String name, int scope) {
		Object old = getAttribute(name);
		// Removal assigns null instead of deleting, so the name stays defined with a null value.
		assign(name, null);
		return old;
	}

	public Object getAttribute(String name) {
		Object[] out = new Object[1];
		// Unlike lookup, an undefined name does not throw here; it falls back to runtime.get.
		return find(name, out) ? out[0] : runtime.get(name);
	}

	public int getAttributesScope(String name) {
		// Any name that find resolves, whether local, compiled, runtime or global, is reported as
		// engine scope; -1 means it is undefined.
		return find(name, new Object[1]) ? ENGINE_SCOPE : -1;
	}

	public Writer getWriter() {
		return writer;
	}

	public Writer getErrorWriter() {
		return errorWriter;
	}

	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	public void setErrorWriter(Writer writer) {
		this.errorWriter = writer;
	}

	public Reader getReader() {
		return reader;
	}

	public void setReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Only the engine scope is listed, which matches getAttributesScope.
	 */
	public List<Integer> getScopes() {
		return Collections.singletonList(ENGINE_SCOPE);
	}
}
