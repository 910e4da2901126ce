package kd.isc.iscb.util.dt;

/**
 * A data type whose values are collections of values of an element type.
 */
public interface CollectionDataType extends DataType {
}
