/*
 * Base for import and export jobs. It holds the job record, its direction and a shared Counter,
 * and subclasses update the counter as each target record is handled. The status field is volatile
 * because the counter daemon reads it from another thread. Per-record results travel in the record
 * map under "$action". setFailedAction writes that key and refreshCounter reads it back to update
 * the counts.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;

public abstract class DataFileJob implements Job {
	protected static final String TYPE = "type";
	protected static final String ID = "id";
	protected DynamicObject job;
	/**
	 * Not set by either constructor; subclasses must fill it before getTitle, getTrigger or
	 * getSchema are called.
	 */
	protected DataFileSchema param;
	protected String title;
	protected DataFileAction action;
	protected String jobId;
	
	
	protected Counter counter = new Counter();
	protected volatile ExecutionStatus status = ExecutionStatus.CREATE;

	/**
	 * Loads the job record by id from the direction's job form, so jobId must exist in that form.
	 */
	public DataFileJob(String title, Object jobId, DataFileAction action) {
		this.job = BusinessDataServiceHelper.loadSingle(jobId, action.getJobFormId());
		this.action = action;
		this.title = title;
		this.jobId = D.s(job.getPkValue());
	}
	
	public DataFileJob(DynamicObject job, DataFileAction action) {
		this.job = job;
		this.action = action;
		this.jobId = D.s(job.getPkValue());
	}
	
	/**
	 * Only the job id is passed as the parameter, e.g. {"id":"123"}, so a restarted job must
	 * reload everything else from it.
	 */
	@Override
	public String getParam() {
		Map<String, Object> map = new HashMap<>();
		map.put(ID, jobId);
		return Json.toString(map, true);
	}

	@Override
	public String getTitle() {
		// Computed once from the file schema's number and cached; the second constructor leaves
		// title null, so this path needs param set.
		if (title == null) {
			title = action.getJobTitle(D.s(param.fileschema.get("number")));
		}
		return title;
	}
	
    protected void refreshCounter(Map<String, Object> tar) {
        SaveDataType action = (SaveDataType) tar.get("$action");
        // A record with no "$action" counts as a normal save, so it ends up in the success count.
        if (action == null) {
            action = SaveDataType.SAVE;
        }
        tarActionHandle(action);
    }
    
    protected void tarActionHandle(SaveDataType action) {
        // NOP counts as ignored, FAILED as failed, EVER_HANDLED and every other value as success;
        // CANCELLED is not counted at all.
        switch (action) {
            case NOP: counter.incIgnoredCount(1);
                break;
            case FAILED: counter.incFailedCount(1);
                break;
            case EVER_HANDLED: counter.incSuccessCount(1);
                break;
            case CANCELLED:
            	break;
            default: counter.incSuccessCount(1);
        }
    }

    protected void setFailedAction(Map<String, Object> tar, Throwable e) {
    	// Cancellation is marked separately so tarActionHandle skips it rather than counting it as
    	// a failure.
    	if (e instanceof TaskCancelException) {
    		tar.put("$action", SaveDataType.CANCELLED);
    	} else {
    		tar.put("$action", SaveDataType.FAILED);
    	}
    }
	
    public ExecutionStatus getStatus() {
        return status;
    }

    public Counter getCounter() {
        return counter;
    }
    
    public DynamicObject getJob() {
    	return job;
    }
    
    public DataFileAction getAction() {
    	return this.action;
    }
    
    public DynamicObject getTrigger() {
    	return param.trigger;
    }
    
    public DynamicObject getSchema() {
    	return param.fileschema;
    }
}
