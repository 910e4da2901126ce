package kd.isc.iscb.util.io;

import java.io.InputStream;

/**
 * An input stream (of an attachment) that can be told that its reader failed, so it can clean up or
 * report instead of finishing normally on close.
 */
public abstract class AbstractInputStream extends InputStream {

	public abstract void markError();
}
