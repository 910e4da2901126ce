/*
 * Lists the ISC field types, each pairing a type name with the open platform DataType it is
 * published as. Several names share one DataType: STRING and STRING2 both map to STRING, and
 * DOUBLE and DECIMAL both map to DECIMAL.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import kd.bos.openapi.common.constant.DataType;

public enum IscFieldType {
    INT("int", DataType.INTEGER),
    DECIMAL("decimal", DataType.DECIMAL),
    DATETIME("datetime", DataType.DATE_TIME),
    BOOLEAN("boolean", DataType.BOOLEAN),
    STRING("string", DataType.STRING),
    STRUCT("STRUCT", DataType.STRUCT),
    STRING2("string2", DataType.STRING),
    DOUBLE("double", DataType.DECIMAL),
    DATE("date", DataType.DATE),
    LONG("long", DataType.LONG),
    UNKNOWN("unknown", DataType.ANY);

    private final String typeName;
    private final DataType openApiFieldType;

    IscFieldType(String typeName, DataType openApiFieldType) {
        this.typeName = typeName;
        this.openApiFieldType = openApiFieldType;
    }

    /**
     * Does a case-insensitive linear match on typeName, and the first match wins, so "struct"
     * finds STRUCT. Unmatched or null names give UNKNOWN rather than null.
     */
    public static IscFieldType getIscTypeByTypeName(String typeName) {
        for (IscFieldType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public DataType getOpenApiFieldType() {
        return openApiFieldType;
    }
}
