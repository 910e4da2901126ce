/*
 * Lists the four kinds of data-copy operation, each carrying a fixed description returned by
 * getDescription.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

public enum DcType {
    PULL("从来源系统取数并转换为目标单数据"),
    TRANSFER("将源单数据转换为目标单数据"),
    PUSH("将源单数据转换后推送到目标系统"),
    EXECUTE("从来源系统取数推送到目标系统");
    private String description;

    DcType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


}
