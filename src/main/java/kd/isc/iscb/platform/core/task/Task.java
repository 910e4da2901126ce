/*
 * Runnable work item with an id, submitted to the task workers.
 */
package kd.isc.iscb.platform.core.task;

public interface Task extends Runnable {

    String getId();
    
    default boolean isJob() {
        return false;
    }

}
