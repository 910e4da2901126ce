/*
 * Runs FTP file operations for a connector by opening a fresh sun.net.ftp client for each call,
 * doing one action, and closing the client through try-with-resources. Argument checks run before
 * connecting. Client setup connects, logs in, then applies transfer type and passive or active
 * mode. Any failure inside an operation is rethrown as IscFtpException. The metadata operations
 * always throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.StringUtil;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpProtocolException;

public class FtpConnectionFactory implements ConnectionFactory, FtpConnector {
	private static final String ERROR_MESSAGE = "用户名或密码错误:";

	@Override
	public FtpConnectionWrapper create(DynamicObject cfg) {
		return new FtpConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// The fluid-control check runs before the working-directory lookup, which acts as the
		// connection probe. Success means the call returned without throwing.
		cn.ensureFluidControl();
		FtpConnectionWrapper ftpCn = (FtpConnectionWrapper)cn;
		ftpCn.getWorkingDirectory();
	}

	@Override
	public String getWorkingDirectory(DynamicObject cfg) {
		// No connection is reused between operations, so every call pays for a connect and a
		// login.
		try (FtpClient client = createFtpClient(cfg);) {
			return client.getWorkingDirectory();
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public List<FtpFile> list(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException("目录路径不能为空");
        }
		try (FtpClient client = createFtpClient(cfg);) {
			// The listing receives the raw dirPath plus the charset, unlike delete, mkdir and
			// exists, which encode the path here.
			return FtpUtil.list(client, dirPath, FtpConfig.getCharset(cfg));
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean delete(DynamicObject cfg, String path) {
		if (StringUtil.isEmpty(path)) {
			throw new IscFtpException("文件路径不能为空。");
        }
		try (FtpClient client = createFtpClient(cfg);) {
			FtpUtil.delete(client, FtpUtil.encode(path, FtpConfig.getCharset(cfg)));
			// Returns true only on success; a failed delete throws instead of returning false.
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
		if (StringUtil.isEmpty(fileName)) {
			throw new IscFtpException("文件名不能为空。");
		}
		try (FtpClient client = createFtpClient(cfg);) {
			// 读取文件内容前先检查文件大小
			// 文件大小超过配置的值后端报错，错误信息为“最大支持获取文件大小为[x 字节], 实际文件大小为[x 字节]。”
			Charset charset = FtpConfig.getCharset(cfg);
			// The size is queried on the encoded full path before any content is read, so an
			// oversized file is rejected without being downloaded.
			long size = client.getSize(FtpUtil.encode(pathInfo.getDirPath() + fileName, charset));
			// The limit comes from the attr8 field; for example, with a limit of 1000 bytes, a
			// 1500-byte file fails here.
			long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
			if (size > maxFileSize) {
				// This exception is caught by the catch below and wrapped once more.
				throw new IscFtpException("最大支持获取文件大小为[%d 字节], 实际文件大小为[%d 字节]。", maxFileSize, size);
			}
			return FtpUtil.readFileContent(client, pathInfo, fileName, restartOffset, charset);
		} catch (Throwable e) {
			throw new IscFtpException(e);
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
		try (FtpClient client = createFtpClient(cfg);) {
			// Missing directories along dirPath are created first, so the upload does not fail on
			// an absent parent.
			FtpUtil.createNotExistDir(client, dirPath, FtpConfig.getCharset(cfg));
			// The third argument is the inverse of isUpdate. When isUpdate is false, putFile is
			// asked to store under a unique name instead of replacing an existing file.
			client.putFile(FtpUtil.encode(PathInfo.getDirPath(dirPath) + fileName, FtpConfig.getCharset(cfg)), fileStream, !isUpdate);
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean rmdir(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException("目录路径不能为空。");
		}
		try (FtpClient client = createFtpClient(cfg);) {
			FtpUtil.rmdir(client, dirPath, FtpConfig.getCharset(cfg));
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean mkdir(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException("目录路径不能为空。");
		}
		try (FtpClient client = createFtpClient(cfg);) {
			FtpUtil.mkdir(client, FtpUtil.encode(dirPath, FtpConfig.getCharset(cfg)));
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean exists(DynamicObject cfg, String path) {
		if (StringUtil.isEmpty(path)) {
			throw new IscFtpException("路径不能为空。");
		}
		try (FtpClient client = createFtpClient(cfg);) {
			return FtpUtil.exists(client, FtpUtil.encode(path, FtpConfig.getCharset(cfg)));
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	/**
	 * The order matters: the timeout must be set before connect, and type and mode are applied
	 * only after a successful login.
	 */
	private FtpClient createFtpClient(DynamicObject cfg) {
		FtpConfig config = new FtpConfig(cfg);
		FtpClient client = null;
		try {
			client = FtpClient.create();
			client.setConnectTimeout(config.getConnectionTimeout());
			SocketAddress dest = new InetSocketAddress(config.getHost(), config.getPort());
			client.connect(dest);
			innerLogin(config, client);
			client.setType(config.getTransferType());
			client.enablePassiveMode(config.getMode() == FtpMode.Passive);
			return client;
		} catch (Throwable e) {
			// Closing on failure keeps a connected but unauthenticated socket from leaking before
			// the error is rethrown.
			ConnectorUtil.close(client);
			throw new IscFtpException(e);
		}
	}

	private void innerLogin(FtpConfig config, FtpClient client) throws IOException, FtpProtocolException {
		try {
			client.login(config.getUser(), config.getPassword().toCharArray());
		} catch (FtpProtocolException e) {
			// 异常信息中含有密码时，改用通用提示，原异常作为cause保留
			if (e.getMessage() != null && e.getMessage().contains(config.getPassword())) {
				throw new IscFtpException(ERROR_MESSAGE, e);
			} else {
				// Other protocol errors propagate unchanged and are wrapped by createFtpClient.
				throw e;
			}
		}
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		// FTP has no metadata catalogue, so this operation is rejected on every call.
		throw new UnsupportedOperationException("FTP连接器不支持“同步元数据列表”操作。");
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		throw new UnsupportedOperationException();
	}
}
