package kd.isc.iscb.util.dt;

/**
 * A value type: narrow converts an outer value into the inner representation, forSave makes an inner
 * value fit for persistence, forJson makes it fit for JSON text. toString() is the type's name.
 */
public interface DataType {

	Object narrow(Object outerValue);

	Object forSave(Object innerValue);

	Object forJson(Object innerValue);
}
