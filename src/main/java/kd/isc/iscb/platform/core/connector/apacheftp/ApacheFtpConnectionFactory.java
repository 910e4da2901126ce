/*
 * Runs FTP operations for a connector through Apache Commons Net's FTPClient. Every operation
 * opens a new client from the connection configuration, connects and logs in, and closes that
 * client in a finally block, so no connection or other state is kept between calls. Each public
 * method first checks its path arguments, then hands the protocol work to ApacheFtpUtil and
 * rethrows IOExceptions as IscFtpException. create returns a FtpConnectionWrapper that holds this
 * factory and the config, and test uses that wrapper. Metadata operations are rejected as
 * unsupported.
 */
package kd.isc.iscb.platform.core.connector.apacheftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnector;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.StringUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ApacheFtpConnectionFactory implements ConnectionFactory, FtpConnector {
    private static final Log logger = LogFactory.getLog(ApacheFtpConnectionFactory.class);

    @Override
    public FtpConnectionWrapper create(DynamicObject cfg) {
        return new FtpConnectionWrapper(this, cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        FtpConnectionWrapper ftpCn = (FtpConnectionWrapper) cn;
        // The directory returned here is ignored, so the test passes only if this call does not
        // throw.
        ftpCn.getWorkingDirectory();
    }

    @Override
    public String getWorkingDirectory(DynamicObject cfg) {
        FTPClient client = createFtpClient(cfg);
        try {
            return client.printWorkingDirectory();
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    @Override
    public List<FtpFile> list(DynamicObject cfg, String dirPath) {
        // The argument is checked before createFtpClient, so bad input never opens a connection.
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException("目录路径不能为空");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            return ApacheFtpUtil.list(client,dirPath);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    @Override
    public boolean delete(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException("文件路径不能为空。");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            // Catches every Exception, so a failed reply check inside deleteFile is also rethrown
            // as IscFtpException. The method returns true only on success, because any failure
            // throws.
            ApacheFtpUtil.deleteFile(client,path);
        } catch (Exception e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        return true;
    }

    @Override
    public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException("文件名不能为空。");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            // Listing the full file path is how existence and size are found. An empty result
            // returns null instead of throwing.
            FTPFile[] ftpFiles = client.listFiles(pathInfo.getDirPath() + fileName);
            if (ftpFiles.length == 0) {
                return null;
            }
            long size = ftpFiles[0].getSize();
            // The size limit comes from the config attribute "attr8" through
            // FtpUtil.getMaxFileSize and is checked before any data is transferred. For example, a
            // 5000-byte file against a 4096-byte limit throws here and is never downloaded.
            long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
            if (size > maxFileSize) {
                throw new IscFtpException("最大支持获取文件大小为[%d 字节], 实际文件大小为[%d 字节]。", maxFileSize, size);
            }
            // restartOffset lets the read resume partway through the file. The size check above
            // still uses the whole file size, not the part that remains.
            return ApacheFtpUtil.readFileContent(client,pathInfo, fileName, restartOffset);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    @Override
    public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException("文件路径不能为空。");
        }
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException("文件名不能为空。");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            // Creates each missing parent directory first, so storeFile can write into a path that
            // did not exist yet.
            ApacheFtpUtil.mkdir(client,dirPath);
            // storeFile returns false when the server rejects the transfer. In that case the
            // server's reply text goes into the exception.
            if (!client.storeFile(PathInfo.getDirPath(dirPath) + fileName, fileStream)) {
                throw new IscFtpException("文件上传失败：%s", client.getReplyString());
            }
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        return true;
    }

    @Override
    public boolean rmdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException("目录路径不能为空。");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            // Deletes the directory's contents recursively before removing the directory itself.
            ApacheFtpUtil.rmdir(client,dirPath);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        return true;
    }

    @Override
    public boolean mkdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException("目录路径不能为空。");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            ApacheFtpUtil.mkdir(client,dirPath);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        return true;
    }

    @Override
    public boolean exists(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException("路径不能为空。");
        }
        FTPClient client = createFtpClient(cfg);
        try {
            // A path ending in '/' is checked as a directory. Any other path is checked as a file
            // inside its parent directory.
            return ApacheFtpUtil.exists(client,path);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    /**
     * @param dynamicObject ftp连接配置
     * @throws IscBizException
     */
    private FTPClient createFtpClient(DynamicObject dynamicObject) {
        // The order matters here: encoding and timeouts must be set before connect, login must
        // come after connect, and the transfer type and mode are set on the logged-in session.
        FtpConfig config = new FtpConfig(dynamicObject);
        FTPClient client = new FTPClient();
        try {
            client.setCharset(config.getCharset());
            client.setControlEncoding(D.s(config.getCharset()));
            client.setConnectTimeout(config.getConnectionTimeout());
            client.setDataTimeout(config.getConnectionTimeout());
            client.connect(config.getHost(), config.getPort());
            client.login(config.getUser(), config.getPassword());
            // Binary type keeps file bytes unchanged in transfer. Text decoding is done later, in
            // ApacheFtpUtil.readFileContent.
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            if (config.getMode() == FtpMode.Passive) {
                client.enterLocalPassiveMode();
            } else {
                client.enterLocalActiveMode();
            }
            // login's boolean result is never read. The reply code checked here belongs to the
            // last command actually sent, which is the TYPE command from setFileType, because
            // switching to local passive or active mode sends nothing to the server.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IscBizException(client.getReplyString());
            }
            return client;
        } catch (Exception e) {
            // Any failure during setup closes the client before rethrowing as IscBizException, so
            // no half-open socket is left behind.
            closeConnect(client);
            throw new IscBizException(e);
        }
    }

    /**
     * 关闭ftp连接
     */
    private void closeConnect(FTPClient ftpClient) {
        // logout comes first and disconnect runs in the finally block, so the socket is closed
        // even if logout fails. A logout IOException propagates as IscBizException, and in
        // createFtpClient's failure path it takes the place of the original exception. A failed
        // disconnect is only logged.
        try {
            if (ftpClient != null) {
                ftpClient.logout();
            }
        } catch (IOException e) {
            throw new IscBizException(e);
        } finally {
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    logger.info("ftp disconnect fail :" + e);
                }
            }
        }
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        // Metadata sync is not available for this connector, so the caller always gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("FTP(apache)连接器不支持“同步元数据列表”操作。");
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        throw new UnsupportedOperationException();
    }
}
