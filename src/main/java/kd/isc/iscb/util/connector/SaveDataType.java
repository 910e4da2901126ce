package kd.isc.iscb.util.connector;

/** What a save of one record did. */
public enum SaveDataType {
	INSERT, UPDATE, DELETE, SAVE, NOP, FAILED, CANCELLED, EVER_HANDLED, UNKNOWN
}
