/*
 * Declares an empty utility class with no fields or methods.
 */
package kd.isc.iscb.platform.core.datacomp.util;

public class DataCompensateUtil {
}
