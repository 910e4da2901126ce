/*
 * Script timer that, on each run, sets the script engine's current time and resubmits itself even
 * on failure; every fifteenth run re-initialises the query result-set limit.
 */
package kd.isc.iscb.platform.core.task;

import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.script.LifeScriptEngine;

public class TimerTask implements DaemonTask
{
private int count = 0;
public String getId()
{
return toString();
}

public void run()
{
try
{
LifeScriptEngine.setNow();
initResultSetMaxSize();
} finally {
ScheduleManager.submit(this, 1);
}
}

private void initResultSetMaxSize()
{
if (++this.count >= 15) {
this.count = 0;
QueryList.initResultSetMaxSize();
}
}

public String toString()
{
return "ScriptTimer";
}
}
