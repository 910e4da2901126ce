package kd.isc.iscb.platform.core.task;

/**
 * 轻量级任务，由轻量级线程池执行。
 */
public interface LightTask extends Task {

}
