package kd.isc.iscb.util.io;

import java.io.OutputStream;

/**
 * An output stream that stores an attachment: getAttachmentId() names what was written; markError() tells
 * it the writer failed, so close() discards instead of saving.
 */
public abstract class AbstractOutputStream extends OutputStream {

	public abstract String getAttachmentId();

	public abstract void markError();
}
