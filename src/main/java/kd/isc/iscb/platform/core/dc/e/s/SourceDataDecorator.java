/*
 * Contract for steps that enrich or tag a source record map in place. The constants hold shared
 * instances of each step.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

public interface SourceDataDecorator {
    //constants
    SourceDataDecorator SCRIPT = new ScriptDataDecorator();
    SourceDataDecorator ENTRY_TABLE = new EntryTableDataDecorator();
    SourceDataDecorator REF_TABLE = new RefTableDataDecorator();
    SourceDataDecorator TIMESTAMP = new TimeStampDataDecorator();

    void decorate(Map<String, Object> data, DataCopyProvider param);
}
