/*
 * Runs two decorators on the same record map, first then second, so the second sees every change
 * the first made.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

public class CompositeSourceDataDecorator implements SourceDataDecorator {

    private SourceDataDecorator first;
    private SourceDataDecorator second;

    public CompositeSourceDataDecorator(SourceDataDecorator first, SourceDataDecorator second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void decorate(Map<String, Object> data, DataCopyProvider param) {
        first.decorate(data, param);
        second.decorate(data, param);
    }

}
