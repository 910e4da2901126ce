package kd.isc.iscb.platform.core.connector.ftp.util;

/** FTP data connection mode (connection field attr9). */
public enum FtpMode {
	Active, Passive
}
