/*
 * Keeps a table of line breakpoints keyed by resource id, where each id must end with an account
 * id, and hands those lines to script resources through attachBreakpoints. Loading the class
 * installs the instance and an account-id supplier into BreakpointManager. It also starts a
 * self-rescheduling task that, on each run in which ScriptDebugCache reports no debugger, wipes
 * the table. registerBreakpoints and clearBreakpoints change the local table through their mq
 * counterparts, then broadcast the same call by method name to the iscb application, so the mq
 * method names must match those strings.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.script.BreakpointManager;
import kd.isc.iscb.util.script.DebuggableResource;

public class PredefinedBreakpointManager implements BreakpointManager {
    static {
        BreakpointManager.REF.set(new PredefinedBreakpointManager());
        BreakpointManager.ACCOUNT_ID.set(() -> RequestContext.get().getAccountId());
        ScheduleManager.submit(new DaemonTask() {
            private final String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void run() {
                try {
                    if (ScriptDebugCache.getDebuggerCount() == 0) {
                        isEmpty = true;
                        breakpoints.clear();
                    }
                } finally {
                    ScheduleManager.submit(this, 10);
                }
            }
        }, 10);
    }

    public void attachBreakpoints(DebuggableResource resource) {
        String id = resource.getResourceId();
        if (id == null) return;
        // isEmpty lets lookups skip the map; registration clears it and the cleanup task sets it.
        // A resource id with no entry gets null attached.
        if (isEmpty) return;
        resource.attachBreakpoints(breakpoints.get(id));
    }

    public static void registerBreakpoints(final Map<String, List<Integer>> breakpoints) {
        String accountId = RequestContext.get().getAccountId();
        // Every key is checked before anything is stored, so one bad key rejects the whole map;
        // with account 100, key "flow_100" passes and "flow_200" throws.
        for (String resId : breakpoints.keySet()) {
            if (!resId.endsWith(accountId)) {
                throw new IllegalArgumentException("资源ID必须以当前账套ID为后缀。");
            }
        }
        mqRegisterBreakpoints(breakpoints);
        BroadcastService.broadcastMessageWithApp("iscb", PredefinedBreakpointManager.class.getName(), "mqRegisterBreakpoints", new Object[]{breakpoints});
    }

    public static void mqRegisterBreakpoints(Map<String, List<Integer>> breakpoints) {
        // putAll replaces the line list of a resource id already present rather than merging the
        // two lists.
        PredefinedBreakpointManager.breakpoints.putAll(breakpoints);
        isEmpty = false;
    }

    public static void clearBreakpoints() {
        String accountId = RequestContext.get().getAccountId();
        mqClearBreakpoints(accountId);
        BroadcastService.broadcastMessageWithApp("iscb", PredefinedBreakpointManager.class.getName(), "mqClearBreakpoints", new Object[]{accountId});
    }

    public static void mqClearBreakpoints(String accountId) {
        // Iterates a snapshot of the keys; afterwards isEmpty follows what is left, so entries of
        // other accounts keep lookups enabled.
        for (String key : breakpoints.keySet().toArray(new String[0])) {
            if (key != null && key.endsWith(accountId)) {
                breakpoints.remove(key);
            }
        }
        isEmpty = breakpoints.isEmpty();
    }

    private static final ConcurrentHashMap<String, List<Integer>> breakpoints = new ConcurrentHashMap<>(1024);
    private static volatile boolean isEmpty = true;
}
