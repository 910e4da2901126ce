/*
 * Parks a script thread at a breakpoint and lets debug requests steer it while it waits. handle
 * registers a Breakpoint under its id in a node-local map, waits on it, and always unregisters it.
 * setBreakpoint, resume and setExpr try that map first and broadcast their mq form to the iscb
 * application only when this node does not hold the id. Expressions run on the paused thread
 * itself, in the paused script's context, and their text results go back through ScriptDebugCache.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.ScriptContextWrapper;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.parser.Program;

public class ScriptDebugSignal {
    public static final String COMMAND_SHUT_DOWN = "shut down";

    public static void setBreakpoint(String breakpointId, int line, boolean flag) {
        // The mq method reports whether the breakpoint was found locally; false means another node
        // may hold it, so the call is broadcast instead.
        if (!mqSetBreakpoint(breakpointId, line, flag)) {
            BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugSignal.class.getName(), "mqSetBreakpoint", new Object[]{breakpointId, line, flag});
        }
    }

    public static boolean mqSetBreakpoint(String breakpointId, int line, boolean flag) {
        Breakpoint item = ScriptDebugSignal.breakpoints.get(breakpointId);
        if (item == null) return false;
        List<Map<String, Object>> breakpoints = item.setBreakpoint(line, flag);
        // The new line set is passed to ScriptDebugCache, which stores it and broadcasts it in
        // turn.
        ScriptDebugCache.refreshBreakpoints(breakpointId, breakpoints);
        return true;
    }

    public static void resume(String breakpointId) {
        if (!mqResume(breakpointId)) {
            BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugSignal.class.getName(), "mqResume", new Object[]{breakpointId});
        }
    }

    public static boolean mqResume(String breakpointId) {
        Breakpoint item = ScriptDebugSignal.breakpoints.get(breakpointId);
        if (item == null) return false;
        item.resume();
        return true;
    }

    public static void setExpr(String breakpointId, String expr) {
        // the shut down command carries the issuing user's name after a ':' separator
        if (expr != null && expr.startsWith(COMMAND_SHUT_DOWN)) {
            expr += ":" + RequestContext.get().getUserName();
        }
        if (!mqSetExpr(breakpointId, expr)) {
            BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugSignal.class.getName(), "mqSetExpr", new Object[]{breakpointId, expr});
        }
    }

    public static boolean mqSetExpr(String breakpointId, String expr) {
        Breakpoint item = ScriptDebugSignal.breakpoints.get(breakpointId);
        if (item == null) return false;
        item.setExpr(expr);
        return true;
    }

    static void handle(ScriptContext ctx, String breakpointId, int line) {
        Breakpoint item = new Breakpoint(ctx, breakpointId, line);
        // Registration must come before suspend so control calls can find the item; removal in
        // finally covers timeout, resume, interrupt and the shut down exception.
        breakpoints.put(breakpointId, item);
        try {
            item.suspend();
        } finally {
            breakpoints.remove(breakpointId);
        }
    }

    private static final ConcurrentHashMap<String, Breakpoint> breakpoints = new ConcurrentHashMap<>(64);

    public static final class Breakpoint {
        private volatile boolean finished = false;
        private volatile String expr;
        private final ScriptContext ctx;
        private final String breakpointId;
        private final int line;

        public Breakpoint(ScriptContext ctx, String breakpointId, int line) {
            this.ctx = ctx;
            this.breakpointId = breakpointId;
            this.line = line;
        }

        /**
         * Casts the context to LifeScriptContext to reach the Program; the returned list marks the
         * line this thread is paused on as current, not the line being toggled.
         */
        private synchronized List<Map<String, Object>> setBreakpoint(int line, boolean flag) {
            Program p = ((LifeScriptContext) ctx).getProgram();
            if (flag) {
                p.attachBreakpoint(line);
            } else {
                p.detachBreakpoint(line);
            }
            return ScriptDebugCoordinator.transform(p.collectBreakpoints(), this.line);
        }

        private synchronized void suspend() {
            long start = System.currentTimeMillis();
            // wait releases the monitor, so setExpr, resume and setBreakpoint can enter while the
            // thread is parked; each wake, by notify or the 5-second timeout, handles one pending
            // expression. The loop ends on resume or once 360000 ms (6 minutes) have passed, and
            // the script then continues.
            do {
                try {
                    wait(5000L);
                    evalExpr(this);
                } catch (InterruptedException e) {
                    // An interrupt ends the pause at once and lets the script go on.
                    return;
                }
            } while (!finished && System.currentTimeMillis() - start <= 360000L);
        }

        private synchronized void setExpr(String expr) {
            // Only the latest expression is kept; one set before the paused thread takes it
            // replaces the earlier one.
            this.expr = expr;
            notifyAll();
        }

        private synchronized void resume() {
            finished = true;
            notifyAll();
        }

        private static void evalExpr(Breakpoint item) {
            String expr = item.expr;
            // Cleared before evaluation so the same expression is not run again on the next wake.
            item.expr = null;
            if (expr == null) {
                return;
            }
            if (expr.startsWith(COMMAND_SHUT_DOWN)) {
                ScriptDebugCache.setExprResult(item.breakpointId, expr, "已根据您的指令在脚本执行环境中触发了一个中断。");
                // Skips the command and its ':' separator; for "shut down:ops" the offset is 9 + 1
                // = 10, giving "ops".
                String debugUser = expr.substring(COMMAND_SHUT_DOWN.length() + 1);
                String message = "根据调试者“" + debugUser + "”的命令，当前任务已终止。";
                // The exception leaves suspend uncaught, unwinding the script thread through
                // handle and handleBreakpoint, whose finally blocks still remove the breakpoint.
                throw new TaskCancelException(message);
            }
            String result = StringUtil.trim(eval(item, expr), 30000);
            ScriptDebugCache.setExprResult(item.breakpointId, expr, result);
        }

        private static String eval(Breakpoint item, String expr) {
            String data;
            try {
                Context ctx = new ScriptContextWrapper(item.ctx, false);
                // The expression is compiled as a simple script and evaluated against a wrapper of
                // the paused context; any Throwable becomes its text, so errors come back as the
                // result instead of ending the pause.
                Object result = Script.compileSimpleScript(expr).eval(ctx);
                data = Throw.toMessage(result);
            } catch (Throwable e) {
                data = StringUtil.toString(e);
            }
            return data;
        }
    }
}
