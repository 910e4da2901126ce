/*
 * Enumerates source-to-target mapping kinds, each with a numeric code string, and UNKNOWN serves
 * as the fallback.
 */
package kd.isc.iscb.platform.core.constant;

public enum MappingType {

    ENTITY_ENTITY("1"),
    ENTITY_ENUM("2"),
    ENTITY_TABLE("3"),
    ENUM_ENTITY("4"),
    ENUM_ENUM("5"),
    ENUM_TABLE("6"),
    TABLE_ENTITY("7"),
    TABLE_ENUM("8"),
    TABLE_TABLE("9"),
    UNKNOWN("10");

    private final String type;

    MappingType(String type){
        this.type = type;
    }

    public String getType(){
        return this.type;
    }

    /**
     * Matches the constant name, not the code. For example, "ENUM_TABLE" returns ENUM_TABLE, while
     * "6" or null returns UNKNOWN.
     */
    public static MappingType getType(String name){
        for(MappingType type : MappingType.values()){
            if(type.name().equals(name)){
                return type;
            }
        }
        return UNKNOWN;
    }
}
