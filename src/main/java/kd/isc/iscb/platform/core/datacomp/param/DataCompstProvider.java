/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package kd.isc.iscb.platform.core.datacomp.param;

public class DataCompstProvider {
}
