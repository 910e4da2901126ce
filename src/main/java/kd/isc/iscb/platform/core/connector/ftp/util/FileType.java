package kd.isc.iscb.platform.core.connector.ftp.util;

/** How a file's content is returned: BIN as bytes, TEXT as a string in a charset. */
public enum FileType {
	BIN, TEXT
}
