/*
 * Per-thread switch and slot for capturing an HttpItem. After openRecording, each addHttpItem
 * replaces the stored item, and getHttpItem reads the latest one on the same thread.
 */
package kd.isc.iscb.platform.core.api.quick;

import kd.isc.iscb.util.dt.D;

/**
 * 用于线程内变量的记录
 */
public class HttpRecorder {

    private static final ThreadLocal<Boolean> isRecording = new ThreadLocal<>();

    private static final ThreadLocal<HttpItem> recordItem = new ThreadLocal<>();

    public static boolean isRecording() {
        return D.x(isRecording.get());
    }

    public static void openRecording(){
        isRecording.set(Boolean.TRUE);
    }

    public static void closeRecording(){
        // Clears both values so a reused thread carries neither the flag nor the item into later
        // work.
        isRecording.remove();
        recordItem.remove();
    }

    public static void addHttpItem(HttpItem item) {
        if (isRecording()) {
            recordItem.set(item);
        }
    }

    public static HttpItem getHttpItem() {
        return recordItem.get();
    }

}
