package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

/**
 * <PRE>
 * ftp连接器接口类
 * </PRE>
 * 
 */
public interface FtpConnector {

	/**
	 * <PRE>
	 * 获取FTP服务器的工作目录
	 * </PRE>
	 * @param cfg 事先配置好的FTP连接配置信息，包括地址、账号、密码等
	 * @return 获取FTP服务器的工作目录
	 */	
	public String getWorkingDirectory(DynamicObject cfg);

	/**
	 * <PRE>
	 * 列出指定目录下的所有文件
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param dirPath 能直接访问的某个指定的具体目录的路径地址
	 * @return 返回文件信息的List列表
	 */	
	public List<FtpFile> list(DynamicObject cfg, String dirPath);

	/**
	 * <PRE>
	 * 删除指定的文件
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param path 要删除的文件名
	 * @return 删除成功返回true，否则返回false
	 */	
	public boolean delete(DynamicObject cfg, String path);

	/**
	 * <PRE>
	 * 获取指定文件内容
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param pathInfo 表示指定文件的相对路径以及字符编码
	 * @param server 具体的文件名
	 * @param offset 读取指针偏移量
	 * @return 指定文件的文件内容
	 */	
	public Object get(DynamicObject cfg, PathInfo pathInfo, String server, long offset);

	/**
	 * <PRE>
	 * 将指定文件上传或更新至指定路径
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param dirPath 能直接访问的某个指定的具体目录的路径地址
	 * @param fileName 具体的文件名
	 * @param fileContent 文件内容
	 * @param isUpdate 是否更新已经存在的文件，若为true,表示更新操作，否则反之。
	 * @return 上传成功或更新成功返回true,否则返回false
	 */	
	public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileContent, boolean isUpdate);

	/**
	 * <PRE>
	 * 删除指定目录
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param dirPath 相应指定目录的路径地址
	 * @return 删除成功返回true,否则返回false
	 */	
	public boolean rmdir(DynamicObject cfg, String dirPath);

	/**
	 * <PRE>
	 * 创建指定目录
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param dirPath 相应指定目录的路径地址
	 * @return 创建成功返回true,否则返回false
	 */	
	public boolean mkdir(DynamicObject cfg, String dirPath);

	/**
	 * <PRE>
	 * 判断指定文件是否存在
	 * </PRE>
	 * @param cfg FTP连接配置信息
	 * @param serverPath 相对于默认的工作目录的路径地址
	 * @return 存在返回true,否则返回false
	 */	
	public boolean exists(DynamicObject cfg, String serverPath);

}
