/*
 * Attaches message receivers for enabled subscribers read from t_iscb_mq_subscriber, either for
 * all servers at startup or for a single server. A row is used only when its IP pattern matches an
 * address of this node. A MessageReceiver is then built from the row's topic, server, charset,
 * parse script and digest script, and attached to the server obtained from MessageQueueManager.
 * Failures are logged, not thrown, both per call and per subscriber.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.data.fsm.FSM;

public class MessageConsumer {
	private static Log logger = LogFactory.getLog(MessageConsumer.class);

	/**
	 * Errors are logged so startup continues; the connection is closed in finally.
	 */
	public static void init() {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", true);
			initAllListeners(cn);
		} catch (Throwable e) {
			logger.warn("MessageConsumer init failed.", e);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static void initAllListeners(Connection cn) {
		String sql = "SELECT fid, fnumber, fsub_ip_perttern, fmq_server, fparse_script,  fparse_script_tag, fcharset, fmsg_digest FROM t_iscb_mq_subscriber WHERE fenable='1'";
		attachListeners(cn, sql);
	}

	/**
	 * mqServer is a long, so the value concatenated into the SQL is only digits.
	 */
	public static void attachListeners(long mqServer) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", true);
			String sql = "SELECT fid, fnumber, fsub_ip_perttern, fmq_server, fparse_script,  fparse_script_tag, fcharset, fmsg_digest FROM t_iscb_mq_subscriber WHERE fenable='1' AND fmq_server=" + mqServer;
			attachListeners(cn, sql);
		} catch (Throwable e) {
			logger.warn("MessageConsumer init failed.", e);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static void attachListeners(Connection cn, String sql) {
		List<DataRow> list = DbUtil.executeList(cn, sql, Collections.<Object> emptyList(), Collections.<String> emptyList());

		List<String> ip_addresses = NetUtil.getIpAddresses();
		for (DataRow item : list) {
			// 只加载当前IP需要的订阅者
			String pattern = D.s(item.get("fsub_ip_perttern"));
			if (matches(pattern, ip_addresses)) {
				innerAttachListener(item);
			}
		}

	}

	/**
	 * A bad row is logged and skipped while the other rows are still attached. Examples are an
	 * unknown charset, or a server that cannot be created or has no license.
	 */
	private static void innerAttachListener(DataRow item) {
		try {
			String topic = D.s(item.get("fnumber"));
			long server = D.l(item.get("fmq_server"));
			long subscriber = D.l(item.get("fid"));
			Charset charset = Charset.forName(D.s(item.get("fcharset")));
			String parseScript = getParseScript(item);
			String msgDigestScript = D.s(item.get("fmsg_digest"));
			MessageQueueServer messageQueueServer = MessageQueueManager.get(server);
			MessageReceiver receiver = new MessageReceiver(topic, subscriber, messageQueueServer, server, charset, parseScript, msgDigestScript);
			messageQueueServer.attachListener(topic, receiver);
		} catch (Throwable e) {
			logger.warn("MessageConsumer (" + item.get("fnumber") + ") init failed.", e);
		}
	}

	/**
	 * A null pattern or an empty address list matches everything. The pattern is comma-separated
	 * and each part is anchored, so "a,b" becomes "^a$" and "^b$". An address must match one part
	 * in full.
	 */
	public static boolean matches(String pattern, List<String> ip_addresses) {
		if (pattern == null || ip_addresses.isEmpty()) {
			return true;
		}
		FSM fsm = new FSM();
		for (String s : pattern.split(",")) {
			fsm.add("^" + s + "$");
		}
		for (String ip : ip_addresses) {
			if (fsm.matches(ip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same rule as MQUtil.reconsumeHelp: the tag column is preferred and the plain script is
	 * the fallback.
	 */
	private static String getParseScript(DataRow item) {
		String parseScript = D.s(item.get("fparse_script_tag"));
		if (parseScript == null) {
			parseScript = D.s(item.get("fparse_script"));
		}
		return parseScript;
	}
}
