package kd.isc.iscb.platform.core.task;

/**
 * 守护任务，由守护线程池专门执行，不受普通线程池繁忙影响。
 */
public interface DaemonTask extends Task {

}
