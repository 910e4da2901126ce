/*
 * Connects the script engine's debug hooks to ScriptDebugCache and ScriptDebugSignal: the enabled
 * checks defer to the cache, info turns a script value into a log entry, and handleBreakpoint
 * records a breakpoint entry and then blocks the script thread until it is resumed or times out.
 * Entries are plain maps with time, thread, line, source text around the line and the program id.
 */
package kd.isc.iscb.platform.core.debug;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.control.advanced.DebugCoordinator;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.parser.ScriptReader;

public class ScriptDebugCoordinator implements DebugCoordinator {
    public boolean isDebuggerEnabled() {
        return ScriptDebugCache.isDebugEnabled();
    }

    public boolean isLoggerEnabled() {
        return ScriptDebugCache.isLogsEnabled();
    }

    public void info(ScriptReader reader, int line, Object value) {
        Map<String, Object> log = getCommonLogInfo(reader, line);
        String data = Throw.toMessage(value);
        // The message text is cut to 32000 characters before it is stored and broadcast.
        log.put("data", StringUtil.trim(data, 32000));
        ScriptDebugCache.pushLog(log);
    }

    public void handleBreakpoint(ScriptReader reader, int line, ScriptContext ctx, Set<Integer> breakpoints) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> log = buildBreakpointInfo(id, reader, breakpoints, line);
        ScriptDebugCache.attachBreakpoint(log);
        // removeBreakpoint runs in finally so the entry disappears even when the pause ends with
        // an exception, such as the task cancel raised by the shut down command.
        try {
            ScriptDebugSignal.handle(ctx, id, line);
        } finally {
            ScriptDebugCache.removeBreakpoint(id);
        }
    }

    private static Map<String, Object> buildBreakpointInfo(String id, ScriptReader reader, Set<Integer> breakpoints, int line) {
        Map<String, Object> log = getCommonLogInfo(reader, line);
        log.put("id", id);
        log.put("lines", reader.getLines());
        List<Map<String, Object>> list = transform(breakpoints, line);
        log.put("breakpoints", list);
        return log;
    }

    static List<Map<String, Object>> transform(Set<Integer> breakpoints, int line) {
        ArrayList<Map<String, Object>> list = new ArrayList<>(breakpoints.size());
        for (Integer i : breakpoints) {
            Map<String, Object> entry = new HashMap<>(4);
            entry.put("line", i);
            // i is an Integer and line an int, so i is unboxed and compared by value; only the
            // entry for the paused line is marked current.
            entry.put("is_current", line == i);
            list.add(entry);
        }
        return list;
    }

    private static Map<String, Object> getCommonLogInfo(ScriptReader reader, int line) {
        // A fresh formatter per call; this HH:mm:ss.SSS text is what getBreakpoints sorts on.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        Map<String, Object> log = new HashMap<>(8);
        log.put("time", df.format(new Timestamp(System.currentTimeMillis())));
        log.put("thread", Thread.currentThread().getName());
        log.put("line", line);
        log.put("script_short", reader.getLine(line));
        // Asks the reader for lines line-7 to line+7 around the current line and appends this
        // node's server id so the viewer sees where the script ran.
        String script = reader.getLines(line - 7, line + 7, line) + "\r\n\r\n\r\n// 节点：" + NetUtil.getServerId();
        log.put("script_long", script);
        log.put("program", reader.getId());
        return log;
    }
}
