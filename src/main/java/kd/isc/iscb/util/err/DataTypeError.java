/*
 * One message for an invalid date string, raised through E.create with a cause.
 */
package kd.isc.iscb.util.err;

public interface DataTypeError extends ResourceBundle {
	E INVALID_DATE_STRING = new E("无效的日期字符串：#{0}", DataTypeError.class);
}
