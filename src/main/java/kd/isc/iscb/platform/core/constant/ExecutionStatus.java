/*
 * Each constant pairs a one-letter status code with a description. getDescByStatus looks up the
 * description through a static map that is built from all the constants when the class loads.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public enum ExecutionStatus {

    CREATE("C", "创建"),
    EXECUTIONING("R", "执行中"),
    FINISHED("S", "完成"),
    FAIL("F", "失败"),
    UNDONE("X", "已撤销"),
    WAIT("W", "等待中"),
    PART("P", "部分成功"),
    ;

    private String status;
    private String desc;

    public String getStatus() {
        return status;
    }


    private static final Map<String, String> descMap;

    static {
        descMap = new HashMap<>();
        // The constants are created before this static block runs, so values() returns all of
        // them. If two constants shared a code, the later one would overwrite the earlier one's
        // entry.
        for (ExecutionStatus executionStatus : ExecutionStatus.values()) {
            descMap.put(executionStatus.status, executionStatus.desc);
        }
    }

    /**
     * 获取 执行状态 对应的描述
     * @param status 状态码
     * @return
     */
    public static String getDescByStatus(String status) {
        // An unknown code throws IscBizException, and so does null, because the map has no null
        // key. For example, "W" returns the description of WAIT.
        String desc = descMap.get(status);
        if (desc == null) {
            throw new IscBizException("枚举类ExecutionStatus中没有状态为" + status + "的常量。");
        }
        return desc;
    }

    ExecutionStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }
}
