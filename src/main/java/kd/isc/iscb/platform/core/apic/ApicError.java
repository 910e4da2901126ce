/*
 * Message templates for failed API calls, failed script functions and failed PDF output, each with
 * numbered #{n} placeholders.
 */
package kd.isc.iscb.platform.core.apic;

import kd.isc.iscb.util.err.ResourceBundle;

public interface ApicError extends ResourceBundle {
	E API_INVOCATION_FAILED = new E("对API“#{0}（类型：#{1}）”的调用失败，原因是：#{2}", ApicError.class);
	E FN_INVOCATION_FAILED = new E("函数“#{0}”执行失败，原因是：#{1}", ApicError.class);
	X PDF_WRITER_ERROR = new X("PDF文件输出失败，原因是：#{0}", ApicError.class);
}
