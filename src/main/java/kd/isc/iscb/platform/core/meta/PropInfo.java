/*
 * Serializable, read-only description of one property. Position, name, type and label come from
 * the package-private constructor. Primary-key, nullable, schema and remark keep their field
 * defaults, because no setters are defined.
 */
package kd.isc.iscb.platform.core.meta;

import java.io.Serializable;

public class PropInfo implements Serializable {
    private static final long serialVersionUID = 2343234543654L;

    private int index; // 序号
    private String name;
    private boolean is_primary_key = false;
    private boolean is_nullable = true;
    private String data_schema = "";
    private String data_type = "string";
    private String remark = "";
    private String label; // 名称

    /**
     * The type argument replaces the "string" default; a null type or label is stored as given.
     */
    PropInfo(int index, String name, String type, String label) {
        this.index = index;
        this.name = name;
        this.data_type = type;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean isIs_primary_key() {
        return is_primary_key;
    }

    public boolean isIs_nullable() {
        return is_nullable;
    }

    public String getData_schema() {
        return data_schema;
    }

    public String getRemark() {
        return remark;
    }

    public String getLabel() {
        return label;
    }

    public String getData_type() {
        return data_type;
    }

}
