/*
 * Number conversion that narrows any number to an int through intValue, dropping any fraction.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

public class IntegerParser extends AbstractNumberParser {

    @Override
    protected Number cast(Number n) {
        return n.intValue();
    }

}
