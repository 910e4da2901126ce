package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

/**
 * <pre>
 * FTP连接的包装类
 * </pre>
 */
public class FtpConnectionWrapper extends ConnectionWrapper {
	/** 实现了FtpConnector接口的类对象 */
	private FtpConnector ftpConnector;
	/** 动态对象类型的连接配置信息 */
	private DynamicObject cfg;

	/**
	 * <pre>
	 * 构造方法
	 * </pre>
	 * 
	 * @param ftpConnector
	 *            实现了ConnectionFactory和FtpConnector接口的类对象
	 * @param cfg
	 *            连接配置项，包含连接地址，账号，密码等信息
	 */
	public FtpConnectionWrapper(ConnectionFactory ftpConnector, DynamicObject cfg) {
		// The factory goes to super before the FtpConnector check, so super runs even for a
		// factory that fails it. The error message names the factory through its toString.
		super(ftpConnector, cfg);
		// Invariant: after construction ftpConnector is never null, because a factory without
		// FtpConnector never yields an instance.
		if (!(ftpConnector instanceof FtpConnector)) {
			throw rewriteAndReturn(new IscFtpException(ftpConnector + "没有实现FtpConnector接口类。"));
		} else {
			this.ftpConnector = (FtpConnector) ftpConnector;
		}
		// cfg is handed to every connector call, so callers of this wrapper pass only paths and
		// never the configuration.
		this.cfg = cfg;
	}

	/**
	 * <pre>
	 * 列出指定目录下文件
	 * </pre>
	 * 
	 * @param dirPath
	 *            相对于默认工作目录的路径地址
	 * @return 返回FtpFile对象列表，即List<FtpFile>
	 */
	public List<FtpFile> list(String dirPath) {
		// Each operation calls ensureFluidControl before it reaches the connector. Only
		// IscFtpException goes through rewriteAndReturn; other runtime exceptions propagate
		// unchanged.
		ensureFluidControl();
		try {
			return ftpConnector.list(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 删除指定文件
	 * </pre>
	 * 
	 * @param path
	 *            相对于默认工作目录的路径地址
	 * @return 删除成功返回true,删除失败返回false
	 */
	public boolean delete(String path) {
		ensureFluidControl();
		try {
			return ftpConnector.delete(cfg, path);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 获取指定位置的文件,根据字符集和文件类型返回不同类型的内容
	 * </pre>
	 * 
	 * @param pathInfo
	 *            文件类型和字符编码
	 * @param fileName
	 *            文件名
	 * @param restartOffset
	 *            读取指针偏移量
	 * @return 根据文件类型或字符编码,返回字节数组或字符串
	 */
	public Object get(PathInfo pathInfo, String fileName, long restartOffset) {
		ensureFluidControl();
		try {
			// The result type follows pathInfo, so callers cast it: GetBytes casts to byte[] and
			// GetString casts to String.
			return ftpConnector.get(cfg, pathInfo, fileName, restartOffset);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 往指定位置上传文件或者更新指定位置文件
	 * </pre>
	 * 
	 * @param dirPath
	 *            相对于默认工作目录的路径地址
	 * @param fileName
	 *            文件名
	 * @param fileContent
	 *            文件内容
	 * @param isUpdate
	 *            是否为更新操作
	 * @return 上传成功或者更新成功返回true,上传或者更新失败返回false
	 */
	public boolean put(String dirPath, String fileName, InputStream fileContent, boolean isUpdate) {
		ensureFluidControl();
		try {
			// This method does not close fileContent. Closing it is left to the caller.
			return ftpConnector.put(cfg, dirPath, fileName, fileContent, isUpdate);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 删除指定目录
	 * </pre>
	 * 
	 * @param dirPath
	 *            相对于默认工作目录的路径地址
	 * @return 删除成功返回true,删除失败返回false
	 */
	public boolean rmdir(String dirPath) {
		ensureFluidControl();
		try {
			return ftpConnector.rmdir(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 创建指定目录
	 * </pre>
	 * 
	 * @param dirPath
	 *            相对于默认工作目录的路径地址
	 * @return 创建成功返回true,创建失败返回false
	 */
	public boolean mkdir(String dirPath) {
		ensureFluidControl();
		try {
			return ftpConnector.mkdir(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 判断指定目录是否存在
	 * </pre>
	 * 
	 * @param dirPath
	 *            相对于默认工作目录的路径地址
	 * @return 存在返回true,否则返回false
	 */
	public boolean exists(String dirPath) {
		ensureFluidControl();
		try {
			return ftpConnector.exists(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * <pre>
	 * 获取工作目录
	 * </pre>
	 * 
	 * @return 返回工作目录
	 */
	public String getWorkingDirectory() {
		ensureFluidControl();
		try {
			return ftpConnector.getWorkingDirectory(cfg);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}
}
