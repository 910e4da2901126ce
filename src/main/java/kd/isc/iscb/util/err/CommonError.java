/*
 * Messages for unsupported charsets and digest algorithms, which are raised with a cause and
 * arguments. Also messages for stream read, stream write and thread interruption, which wrap a
 * cause and fill #{0} from it.
 */
package kd.isc.iscb.util.err;

public interface CommonError extends ResourceBundle {
	E INVALID_CHARSET = new E("不支持的字符集：#{0}", CommonError.class);
	E NO_SUCH_HASH_ALGO = new E("不支持的摘要算法：#{0}", CommonError.class);
	X INPUT_READER_FAILURE = new X("读取输入流失败，原因是：#{0}", CommonError.class);
	X OUTPUT_WRITER_FAILURE = new X("写入输出流失败，原因是：#{0}", CommonError.class);
	X THREAD_INTERRUPTED = new X("线程被中断：#{0}", CommonError.class);
}
