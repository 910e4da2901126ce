/*
 * Sorts connections into license groups and sets, per category, which connection types are free
 * and how many tenant licenses one group may draw. getCategory picks MQ_SERVER for message-queue
 * servers and otherwise looks at the connection factory found for the type. GroupInfo then calls
 * isFree and maxLicenseBudgetCount on that category when it assigns states. A budget of 1 means
 * all paid connections in the group share a single license, and Integer.MAX_VALUE lets each take
 * its own until the tenant runs out.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.misc.StringUtil;

public enum GroupCategory {

	/**
	 * WebApi连接
	 */
	BIZ_WEBAPI {

		private final Log logger = LogFactory.getLog(EventLogCleaner.class);

		// SCM- types are first checked against the remote mall license service, and a yes there
		// makes them free even outside the fixed list. The fixed list is still consulted when the
		// remote check says no or fails.
		public boolean isFree(String connectionType) {
			if (connectionType.startsWith("SCM-")) {
				return checkMalEcLicense(connectionType) || iscFreeLicense(connectionType);
			}
			return iscFreeLicense(connectionType);
		}

		private boolean iscFreeLicense(String connectionType) {
			return "CloudHub".equals(connectionType)
					|| "SCM-JD".equals(connectionType)
					|| "SCM-SN".equals(connectionType)
					|| "SCM-XY".equals(connectionType)
					|| "SCM-CG".equals(connectionType)
					|| "SCM-DL".equals(connectionType)
					|| "TMS_KD100".equals(connectionType)
					|| "TAXC-ZWY".equals(connectionType)
					|| "TAXC-GZTAX".equals(connectionType)
					|| "SCM-JDPRO".equals(connectionType)
					|| "SCM-XFS".equals(connectionType);
		}

		/**
		 * @param connectionType 连接类型
		 * @return 校验mal的商城授权
		 */
		private boolean checkMalEcLicense(String connectionType) {
			// Any exception is logged and treated as not licensed, so the type falls back to the
			// fixed list. This includes a null result, which fails when unboxed inside the try.
			try {
				return (Boolean) DispatchServiceHelper.invokeBizService("scm",
						"mal", "MalLicenseCheckService", "checkMalEcLicense",
						new Object[]{connectionType});
			} catch (Exception e) {
				logger.warn("isc_get_malEcLicense_failed，连接类型【"
						+ connectionType + "】，调用SCM获取许可微服务失败, 原因："
						+ StringUtil.getCascadeMessage(e), e);
				return false;
			}
		}

		// When the tenant reports the new license model, each WebApi connection draws its own
		// license. Otherwise the whole group draws at most one, shared by all of its paid
		// connections.
		public int maxLicenseBudgetCount(GroupInfo group) {
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			}
			return 1;
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},

	/**
	 * 集成平台专有连接器
	 */
	BIZ_DEDICATED {
		// Platform-internal types listed here are free; other dedicated types are charged without
		// a group cap.
		public boolean isFree(String connectionType) {
			return "self".equals(connectionType)
					|| "DummyConnector".equals(connectionType)
					|| "isc_hub".equals(connectionType)
					|| "KDB".equals(connectionType)
			;
		}

		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},

	/**
	 * 其它连接器
	 */
	BIZ_OTHER {
		public boolean isFree(String connectionType) {

			// 其它全部按需付费
			return false;
		}

		// Same budget rule as BIZ_WEBAPI.
		public int maxLicenseBudgetCount(GroupInfo group) {
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			}
			return 1;
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},

	/**
	 * 消息队列（所有数据中心）
	 */
	MQ_SERVER {
		// Only the internal RabbitMQ server is free; every other MQ server draws its own license.
		public boolean isFree(String connectionType) {
			return "InternalRabbit".equals(connectionType);
		}

		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return true;
		}
	},

	;

	/**
	 * 是否是消息队列
	 */
	public abstract boolean isMQ();

	/**
	 * 是否是免费连接
	 */
	public abstract boolean isFree(String connectionType);

	/**
	 * 最多占用许可数量
	 */
	public abstract int maxLicenseBudgetCount(GroupInfo group);

	/**
	 * The MQ flag takes precedence, so an MQ server is never classified by a factory.
	 */
	public static GroupCategory getCategory(String type, boolean isMQ, String account) {
		return isMQ ? MQ_SERVER : getBizSystemCategory(type, account);
	}

	/**
	 * Examples: a type with no factory gives BIZ_OTHER, the WebApi factory gives BIZ_WEBAPI, and a
	 * factory in the ConnectionFactory package or one of its subpackages gives BIZ_DEDICATED. Any
	 * other factory gives BIZ_OTHER.
	 */
	private static GroupCategory getBizSystemCategory(String connectionType, String account) {
		ConnectionFactory factory = DatabaseType.find(connectionType, account);
		if (factory == null) {
			return BIZ_OTHER;
		}
		// The WebApi factory lives under the ConnectionFactory package. The exact-class check must
		// therefore run before the prefix check, or WebApi connections would be classed
		// BIZ_DEDICATED.
		String factoryPackage = factory.getClass().getPackage().getName();
		// 按连接工厂所在的包名区分专有连接器
		if (factory.getClass() == WebApiConnectionFactory.class) {
			return BIZ_WEBAPI;
		}
		if (factoryPackage.startsWith(ConnectionFactory.class.getPackage().getName())) {
			return BIZ_DEDICATED;
		}
		return BIZ_OTHER;
	}
}
