/*
 * Localized message constants for data file jobs. The C entry formats a message with placeholders
 * #{0} and #{1} for an argument position and its expected type. Each X entry carries a fixed
 * message, such as the reader failure that the import job's CsvReader wraps checked exceptions in.
 */
package kd.isc.iscb.platform.core.dc.f.err;

import kd.isc.iscb.util.err.ResourceBundle;

public interface DataFileError extends ResourceBundle {
	ResourceBundle.C DATA_FILE_ARGUMENT_ERR = new ResourceBundle.C("第#{0}个参数应为#{1}", DataFileError.class);
	ResourceBundle.X DATA_FILE_STREAM_ERR = new ResourceBundle.X("文件流读写失败。", DataFileError.class);
	ResourceBundle.X DATA_FILE_WRITER_ERR = new ResourceBundle.X("文件写入器创建失败。", DataFileError.class);
	ResourceBundle.X DATA_FILE_WRITER_FAILRUE = new ResourceBundle.X("文件写入失败。", DataFileError.class);
	ResourceBundle.X DATA_FILE_READER_FAILURE = new ResourceBundle.X("文件读取失败。", DataFileError.class);
	ResourceBundle.X DATA_FILE_TAG_APPEND_ERR = new ResourceBundle.X("文件标识写入失败。", DataFileError.class);
	ResourceBundle.X DATA_FILE_TAG_NOT_SUIT = new ResourceBundle.X("文件标识与模板不一致，请使用模板文件。", DataFileError.class);
}
