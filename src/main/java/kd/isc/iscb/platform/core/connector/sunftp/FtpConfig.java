/*
 * Captures FTP connection settings from a configuration DynamicObject when it is constructed and
 * exposes them through getters, with no setters. Empty settings fall back to a UTF-8 charset,
 * Active mode and binary transfer. Charset, mode and transfer type are parsed by name, so an
 * unrecognised value makes the constructor throw.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

import sun.net.ftp.FtpClient;

/**
 * ftp配置对象
 */
public class FtpConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final Charset charset;
    private final FtpMode mode;
    /**
     * The only constructor overwrites the -1, so every instance holds 1000 * 15 = 15000.
     */
    private int connectionTimeout = -1;
    private final FtpClient.TransferType transferType;

    public FtpConfig(DynamicObject cfg) {
        this.host = D.s(cfg.get("server_ip"));
        this.port = D.i(cfg.get("server_port"));
        this.user = D.s(cfg.get("user"));
        this.password = D.s(cfg.get("newpwd"));
        this.charset = getCharset(cfg);
        // The mode text is stored under the generic key attr9 and must match an FtpMode name
        // exactly.
        String modeStr = D.s(cfg.get("attr9"));
        FtpMode mode = FtpMode.Active;
        if (!StringUtil.isEmpty(modeStr)) {
            mode = FtpMode.valueOf(modeStr);
        }
        this.mode = mode;

        FtpClient.TransferType transferType = FtpClient.TransferType.BINARY;
        // The attr7 text goes through the JDK enum's valueOf, so it must be a TransferType name
        // such as BINARY or ASCII; any other name throws IllegalArgumentException.
        String transferTypeStr = D.s(cfg.get("attr7"));
        if (!StringUtil.isEmpty(transferTypeStr)) {
            transferType = FtpClient.TransferType.valueOf(transferTypeStr);
        }
        this.transferType = transferType;
        this.connectionTimeout = 1000 * 15;
    }

    /**
     * Static, so it needs only the configuration object: an empty name yields UTF-8, and an
     * unknown name makes Charset.forName throw.
     */
    public static Charset getCharset(DynamicObject cfg) {
        String charsetStr = D.s(cfg.get("charset"));
        Charset charset = StandardCharsets.UTF_8;
        if (!StringUtil.isEmpty(charsetStr)) {
            charset = Charset.forName(charsetStr);
        }
        return charset;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Charset getCharset() {
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public FtpClient.TransferType getTransferType() {
        return transferType;
    }

    public FtpMode getMode() {
        return mode;
    }
}
