package kd.isc.iscb.platform.core.meta;

/**
 * 代表执行最终操作的类。执行时，会通知到该对象，执行进度。
 * 注意，该对象的方法，不一定能代表最终执行的进度，仅用于提示刷新进度条而已。
 */
public interface ProgressRefresher {

    /**
     * <p>本方法，给最终执行操作的步骤所调用</p>
     * <p>仅供调用者参考的执行进度值。返回-1，代表该值不可用，不能按百分比进行参考。</p>
     *
     * @param counter 当前进度
     * @param size    执行总数
     * @return 仅供调用者参考的执行进度值。返回-1，代表该值不可用，不能按百分比进行参考。
     */
    int refresh(int counter, int size);

    /**
     * 重置进度
     */
    void reset();

    /**
     * 给调用者，提示发生了异常。
     */
    default void notifyError() {

    }

    /**
     * By default the exception is dropped and the no-argument notifyError is called, so an
     * implementer need override only that one.
     */
    default void notifyError(Throwable e) {
        notifyError();
    }

}
