package kd.isc.iscb.util.script;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.feature.control.advanced.Echo;
import kd.isc.iscb.util.script.feature.control.advanced.Sync;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;
import kd.isc.iscb.util.script.feature.tool.http.HttpFunctions;
import kd.isc.iscb.util.script.feature.tool.string.StringToolKit;
import kd.isc.iscb.util.script.feature.tool.string.Template;
import kd.isc.iscb.util.script.parser.Program;

/**
 * A compiled script. compile() accepts the full language, compileSimpleScript() one expression. Names in the
 * compile context are constants, except References, which are read and written in the runtime context given
 * to eval(); other names come from the runtime context, then from the global registry.
 */
public final class Script implements Storer {
	private static final Map<String, Object> GLOBALS = new ConcurrentHashMap<String, Object>();
	private static final Map<String, Object> SIMPLE = new ConcurrentHashMap<String, Object>();

	static {
		register(new Template());
		register(new StringToolKit());
		register(new Echo());
		register(new Sync());
		register(new TimeSpan.Fn());
		for (Identifier f : HttpFunctions.all()) {
			register(f);
		}
	}

	private final String text;
	private final Program program;

	private Script(String text, Program program) {
		this.text = text;
		this.program = program;
	}

	public static Script compile(String text) {
		return compile(text, null);
	}

	public static Script compile(String text, Map<String, Object> compileCtx) {
		return new Script(text, Program.parse(text == null ? "" : text, compileCtx));
	}

	/** An expression of the simple engine (sees only names registered with registerSimpleEngine). */
	public static Script compileSimpleScript(String expr) {
		return compileSimpleScript(expr, null);
	}

	public static Script compileSimpleScript(String expr, Map<String, Object> compileCtx) {
		return new Script(expr, Program.parseExpression(expr, compileCtx));
	}

	/** JSON text to Map/List/String/Number/Boolean/null. */
	public static Object parseJson(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return Program.parseExpression(json, null).exec(new LifeScriptContext(new MapContext(new HashMap<String, Object>(0))));
	}

	/** Registers a NativeFunction, SysVariable or AbstractToolKit under its name for all scripts. */
	public static void register(Identifier item) {
		GLOBALS.put(item.name(), item);
	}

	/** Registers a global object whose properties come from the context. */
	public static void register(String name, Context ctx) {
		GLOBALS.put(name, ctx);
	}

	/** Registers a name for all scripts and for the simple engine too. */
	public static void registerSimpleEngine(Identifier item) {
		SIMPLE.put(item.name(), item);
		GLOBALS.put(item.name(), item);
	}

	static Object global(String name, boolean simple) {
		return (simple ? SIMPLE : GLOBALS).get(name);
	}

	public Program getProgram() {
		return program;
	}

	public Object eval() {
		return eval(new HashMap<String, Object>());
	}

	public Object eval(Map<String, Object> ctx) {
		return eval((Context) new MapContext(ctx == null ? new HashMap<String, Object>() : ctx));
	}

	public Object eval(Context ctx) {
		return program.exec(new LifeScriptContext(ctx));
	}

	public Object eval(ScriptContext ctx) {
		if (ctx instanceof LifeScriptContext) {
			return program.exec((LifeScriptContext) ctx);
		}
		return eval(new ScriptContextWrapper(ctx, false));
	}

	/** Evaluates with a Map, Context or ScriptContext (or nothing, for null). */
	@SuppressWarnings("unchecked")
	public Object eval(Object ctx) {
		if (ctx == null) {
			return eval();
		}
		if (ctx instanceof Context) {
			return eval((Context) ctx);
		}
		if (ctx instanceof Map) {
			return eval((Map<String, Object>) ctx);
		}
		if (ctx instanceof ScriptContext) {
			return eval((ScriptContext) ctx);
		}
		throw new IllegalArgumentException("not a script context: " + ctx.getClass().getName());
	}

	/** Assigns the value to this script when it is a single assignable expression (a, a.b, a[0].c). */
	public void set(ScriptContext ctx, Object value) {
		LifeScriptContext c = ctx instanceof LifeScriptContext ? (LifeScriptContext) ctx
				: new LifeScriptContext(new ScriptContextWrapper(ctx, false));
		program.store(c, value);
	}

	public String toString() {
		return text;
	}
}
