/*
 * Does-nothing refresher: refresh always returns -1, meaning no usable progress; reset and
 * notifyError do nothing.
 */
package kd.isc.iscb.platform.core.meta;

public class NullProgressRefresher implements ProgressRefresher {


    @Override
    public int refresh(int counter, int size) {
        return -1;
    }

    @Override
    public void reset() {

    }

    @Override
    public void notifyError() {

    }



}
