/*
 * Creates and restores SYNC_META jobs owned by isc_data_source records. restore parses the JSON
 * written by getParam and uses the title as the job number; createJob starts with syncAll false
 * and no page id.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

public class SyncMetaJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "SYNC_META";
    }

    @Override
    public Job restore(String title, String param) {
        Map<?, ?> params = (Map<?, ?>) Json.toObject(param);
        return new SyncMetaJob(params, title);
    }

    public static Job createJob(long dataSourceId, String title) {
        return new SyncMetaJob(dataSourceId, title, false, null);
    }

    @Override
    public String getOwnerEntity() {
        return "isc_data_source";
    }

}
