/*
 * Names the two data-migration directions, import and export, and gives each its form ids, job
 * table name, display title, tag and the job class that runs it. Every other piece of this package
 * picks its forms and tables through these constants instead of hard-coding them. The static map
 * turns any of the six related entity names back into a constant. This lets code that holds only a
 * record, such as a job, trigger or schema object, find out which direction it belongs to.
 * startJob is the entry point that turns a job record into a running job.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;

/**
 * Each constant overrides every abstract method, so adding a direction means supplying all of them
 * and registering its entity names in ACTION_MAP.
 */
public enum  DataFileAction {
    IMPORT {
        @Override
        public String getFormId() {
            return "isc_import_file";
        }

        @Override
        public String getTriggerFormId() {
            return "isc_import_file_trigger";
        }

        @Override
        public String getJobFormId() {
            return "isc_import_file_job";
        }

        @Override
        public String getJobTableName() {
            return "t_iscb_import_file_job";
        }

        @Override
        public String getJobTitle(String schemaNumber) {
            return "数据迁移导入方案:" + schemaNumber;
        }


        @Override
        public String getName() {
            return "数据迁移导入";
        }

        @Override
        public String getTag() {
            return "IM";
        }

        // Wraps the job record in an import job and hands it to the job engine; the record itself
        // is not saved here.
        @Override
        public void startJob(DynamicObject job) {
            Job dataFileJob = new ImportDataFileJob(job);
            JobEngine.submit(dataFileJob);
        }
    },
    EXPORT {
        @Override
        public String getFormId() {
            return "isc_export_file";
        }

        @Override
        public String getTriggerFormId() {
            return "isc_export_file_trigger";
        }

        @Override
        public String getJobFormId() {
            return "isc_export_file_job";
        }

        @Override
        public String getJobTableName() {
            return "t_iscb_export_file_job";
        }

        @Override
        public String getJobTitle(String schemaNumber) {
            return "数据迁移导出方案：" + schemaNumber;
        }

        @Override
        public String getName() {
            return "数据迁移导出";
        }

        @Override
        public String getTag() {
            return "EX";
        }

        // Same as the import case but builds an export job, so the direction is fixed by which
        // constant is asked.
        @Override
        public void startJob(DynamicObject job) {
            Job dataFileJob = new ExportDataFileJob(job);
            JobEngine.submit(dataFileJob);
        }
    };

    public abstract String getFormId();

    public abstract String getTriggerFormId();

    public abstract String getJobFormId();

    public abstract String getJobTableName();

    public abstract String getJobTitle(String schemaNumber);

    public abstract String getName();

    public abstract String getTag();

    /**
     * Keys are entity type names: each direction's schema form, trigger form and job form all
     * point to that direction.
     */
    private static Map<String, DataFileAction> ACTION_MAP = new HashMap<>();

    static {
        ACTION_MAP.put("isc_export_file", EXPORT);
        ACTION_MAP.put("isc_export_file_trigger", EXPORT);
        ACTION_MAP.put("isc_export_file_job", EXPORT);
        ACTION_MAP.put("isc_import_file", IMPORT);
        ACTION_MAP.put("isc_import_file_trigger", IMPORT);
        ACTION_MAP.put("isc_import_file_job", IMPORT);
    }

    /**
     * Looks up by the record's entity type name, so for a record loaded from "isc_import_file_job"
     * it returns IMPORT; unknown entities give null.
     */
    public static DataFileAction getActionByObj(DynamicObject obj) {
        String entityId = obj.getDataEntityType().getName();
        return ACTION_MAP.get(entityId);
    }

    public static DataFileAction getActionByEntityId(String entityId) {
        return ACTION_MAP.get(entityId);
    }

    public abstract void startJob(DynamicObject job);
}
