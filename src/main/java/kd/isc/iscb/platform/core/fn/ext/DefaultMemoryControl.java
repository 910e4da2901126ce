/*
 * Decides per tenant whether memory control is on and keeps the decision in a shared cache. The
 * first isEnabled call for a tenant fills the cache from a JVM-wide system property or, if that is
 * absent, from the process environment flag. A repeating daemon task then overwrites entries from
 * tenant-specific system properties, and a second repeating task refreshes MemoryUtil's state.
 * Both tasks are scheduled once, when the class is initialized.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public final class DefaultMemoryControl implements MemoryControl {

    @Override
    public boolean isEnabled() {
        String tenant = RequestContext.get().getTenantId();
        // 1. 查缓存
        Boolean enabled = cache.get(tenant);
        // 2. 查配置
        if (enabled == null) {
            // An explicit global property takes precedence over the environment-based default.
            String s = System.getProperty("ISC_MEM_CTRL_ENABLED");
            if (s != null) {
                enabled = D.x(s);
            } else {
                enabled = !SystemContext.isProcEnv();
            }
            // 放缓存
            cache.putIfAbsent(tenant, enabled);
        }
        // If the scan task stored a value first, putIfAbsent keeps that value, but this call still
        // returns the value it computed itself.
        return enabled;
    }

    /**
     * The cache is keyed by tenant id and shared by every instance and by the scheduled scan task.
     */
    private static final ConcurrentHashMap<String, Boolean> cache = new ConcurrentHashMap<String, Boolean>();

    static {
        // 定时检查租户配置
        ScheduleManager.submit(new DaemonTask() {
            @Override
            public String getId() {
                return getClass().getName();
            }
            @Override
            public void run() {
                try {
                    for (Map.Entry<?, ?> e : System.getProperties().entrySet()) {
                        String key = D.s(e.getKey());
                        String value = D.s(e.getValue());
                        if (key != null && value != null && key.endsWith("_ISC_MEM_CTRL_ENABLED")) {
                            // For example, the key T1_ISC_MEM_CTRL_ENABLED yields the tenant T1.
                            String tenant = key.substring(0, key.length() - "_ISC_MEM_CTRL_ENABLED".length());
                            boolean enabled = D.x(value);
                            DefaultMemoryControl.cache.put(tenant, enabled);
                        }
                    }
                } finally {
                    // The task resubmits itself in finally, so the scan keeps repeating even when
                    // a pass throws.
                    ScheduleManager.submit(this, 10);
                }
            }
        }, 1);
        ScheduleManager.submit(
                new DaemonTask() {
                    @Override
                    public void run() {
                        try {
                            MemoryUtil.refreshState();
                        } finally {
                            // The refresh task reschedules itself the same way, with a delay
                            // argument of 0, under the request context passed to submit below.
                            ScheduleManager.submit(this, 0);
                        }
                    }
                    @Override
                    public String getId() {
                        return getClass().getName();
                    }
                },
                ContextUtil.createRequestContext("FAKE_TENANT", "100000101", "0", "fake"),
                1
        );
    }
}
