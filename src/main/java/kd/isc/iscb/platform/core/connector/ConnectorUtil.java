/*
 * Helpers for connector configuration records. They guard against configs copied in from another
 * account, run named platform operations and check their results, and build login details for a
 * third-party app tied to a config. checkAccountId and setCurrentAccount share the current_account
 * field: setCurrentAccount stamps it on save, and checkAccountId compares it later and back-fills
 * it by direct SQL when it is empty. getThirdLoginInfo chains username creation, generatePassword,
 * getThirdApp and getIscHub, all keyed on the request context's account and tenant, so within one
 * account the same config and user yield the same password and hub id.
 */
package kd.isc.iscb.platform.core.connector;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.EncryptUtils;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;

public class ConnectorUtil {
    public static final String CURRENT_ACCOUNT = "current_account";

    private static final String FIELD_SECRET = "password";
	private static final Log log = LogFactory.getLog(ConnectorUtil.class);
	private static final String OPEN_3RDAPPS_STR = "open_3rdapps";
	private static final String NUMBER_STR = "number";

	/**
	 * Throws when a config that points at an external server carries an account id other than the
	 * current one. Configs with neither server_ip nor a non-empty bootstrap_servers are skipped,
	 * as are entity types without a current_account property.
	 */
	public static void checkAccountId(DynamicObject cfg) {
        if (isThisSystem(cfg)) {
            return;
        }
        if (cfg.getDataEntityType().getProperties().get(CURRENT_ACCOUNT) == null) {
            return;
        }
        String accountId = D.s(cfg.get(CURRENT_ACCOUNT));
        // A config with no account recorded yet is claimed for the current account instead of
        // being rejected.
        if (accountId == null) {
            updateAccountId(cfg);
        } else if (!accountId.equalsIgnoreCase(currentAccount())) {
            String message = cfg.get("name") + "（" + cfg.get("number") + "）" + "不是在当前环境设置的，可能是因为账套备份恢复时没有进行数据脱敏，为避免发生测试环境数据被同步到生产环境的事故，请仔细检查并重新设置。";
            throw new IscBizException(message);
        }
    }

    /**
     * Meant for a before-operation handler: cancelled operations are left alone, and only models
     * whose entity has current_account get stamped.
     */
    public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
        if (args.isCancel()) {
            return;
        }
        if (model.getDataEntityType().getProperties().get(CURRENT_ACCOUNT) != null) {
            model.setValue(CURRENT_ACCOUNT, currentAccount());
        }
    }

    private static String currentAccount() {
        return RequestContext.get().getAccountId();
    }

    /**
     * Treats a config as local when it has no server_ip and, where the entity defines
     * bootstrap_servers, that value is empty too.
     */
    private static boolean isThisSystem(DynamicObject cfg) {
        if (D.s(cfg.get("server_ip")) != null) {
            return false;
        }
        if (cfg.getDataEntityType().getProperties().get("bootstrap_servers") != null && D.s(cfg.get("bootstrap_servers")) != null) {
            return false;
        }
        return true;
    }

    /**
     * Writes the account straight into the config's table, named by the entity alias, without
     * going through the save operation. The in-memory object is updated afterwards so that later
     * reads of the same object see the value.
     */
    private static void updateAccountId(DynamicObject cfg) {
        Connection cn = TX.getConnection("ISCB", false, new String[0]);
        try {
            String sql = "UPDATE " + getTableName(cfg) + " SET fcurrent_account_id = ? WHERE fid = ? ";
            String account = currentAccount();
            Object id = cfg.get("id");
            DbUtil.executeUpdate(cn, sql, D.asList(account, id), D.asList(java.sql.Types.VARCHAR, java.sql.Types.BIGINT));
            cfg.set(CURRENT_ACCOUNT, account);
        } finally {
            // Closing happens in finally so the connection is released even when the update
            // throws.
            DbUtil.close(cn, true);
        }
    }

    private static String getTableName(DynamicObject cfg) {
        return cfg.getDataEntityType().getAlias();
    }

    /**
     * Any Throwable from close is logged as a warning and swallowed, so callers can use this in
     * finally blocks without replacing an earlier exception.
     */
    public static void close(AutoCloseable res) {
		if (res != null) {
			try {
				res.close();
			} catch (Throwable t) {
				log.warn("kd.isc.iscb.platform.core.connector.ConnectorUtil.close(AutoCloseable)", t);
			}
		}
	}

	public static String getIscHub(DynamicObject cfg) {
		return getIscHub((Object) cfg.getPkValue());
	}

	/**
	 * Builds "id;account;tenant" and returns its MD5 in upper case. For example, config 42 under
	 * account A and tenant T always hashes "42;A;T", so the same config gets a different hub id
	 * under another account.
	 */
	public static String getIscHub(Object cfgId) {
		RequestContext ctx = RequestContext.get();
		String s = cfgId + ";" + ctx.getAccountId() + ";" + ctx.getTenantId();
		return Hash.md5(s).toUpperCase();
	}

	public static void save(DynamicObject obj) {
		doAction(obj, "save");
	}

	public static void disable(DynamicObject obj) {
		doAction(obj, "disable");
	}

	public static void enable(DynamicObject obj) {
		doAction(obj, "enable");
	}

	public static void release(DynamicObject obj) {
		doAction(obj, "release");
	}

	/**
	 * Runs the named operation on the object's own entity type and passes the result to
	 * CommonUtil.check before returning it.
	 */
	public static OperationResult doAction(DynamicObject obj, String action) {
		String type = obj.getDataEntityType().getName();
		OperationResult result = OperationServiceHelper.executeOperate(action, type, new DynamicObject[] { obj }, OperateOption.create());
		CommonUtil.check(result);
		return result;
	}

	public static void delete(String entity, Object id) {
		OperationResult result = OperationServiceHelper.executeOperate("delete", entity, new Object[] { id }, OperateOption.create());
		CommonUtil.check(result);
	}

	/**
	 * Every element is sent under the first element's entity type. An empty array returns null
	 * without calling the service.
	 */
	public static OperationResult doBatchAction(DynamicObject[] list, String action) {
		if (list.length == 0) {
			return null;
		}
		String entity = list[0].getDataEntityType().getName();
		OperationResult result = OperationServiceHelper.executeOperate(action, entity, list, OperateOption.create());
		CommonUtil.check(result);
		return result;
	}

	/**
	 * A top above 1000 throws, and a negative top is raised to 0 before the key query. When no
	 * keys match, no delete call is made.
	 */
	public static void delete(String entity, int top, QFilter... filters) {
		if (top > 1000) {
			throw new IllegalArgumentException("最多一次删除1000行数据!");
		}
		int batch = Math.max(0, top);
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, batch);
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		OperationResult result = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), OperateOption.create());
		CommonUtil.check(result);
	}

	/**
	 * A blank username is filled and the user saved before anything else, so the returned map
	 * names a stored login.
	 */
	public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {
		String username = D.s(user.getString("username"));
		if (username == null) {
			// The mur32 hash of a random UUID gives a new name on each call.
			username = Hash.mur32(UUID.randomUUID());
			user.set("username", username);
			ConnectorUtil.save(user);
		}
		String password = generatePassword(cfg.getPkValue(), user);
		RequestContext ctx = RequestContext.get();

		// Finding or creating the app also stores this password's encrypted form on it, so the
		// returned appSecuret matches what the app holds.
		DynamicObject app = getThirdApp(cfg, ctx, password);

		Map<String, String> info = new HashMap<String, String>(16);
		info.put("appId", app.getString(NUMBER_STR));
		info.put("appSecuret", password);
		info.put("tenantid", ctx.getTenantId());
		info.put("accountId", ctx.getAccountId());
		info.put("clusterName", Instance.getClusterName());
		info.put("user", username);
		info.put("usertype", "UserName");
		info.put("language", "zh_CN");
		info.put("connection_id", cfg.getPkValue().toString());
		info.put("connection_number", cfg.getString(NUMBER_STR));
		info.put("isc_hub", getIscHub(cfg));
		info.put("isc_local_ip", NetUtil.getLocalAddress());
		info.put("accountName", AccountUtils.getAccountById(ctx.getAccountId()).getAccountName());
		info.put("userId", D.s(user.getPkValue()));
		info.put("user_pwd", D.s(user.get(FIELD_SECRET)));
		// Only when the tenant property is "false" (in any case) does the map carry the config's
		// attr_e1 and logintype 2.
		if (passwordRequired()) {
			info.put("password", cfg.getString("attr_e1"));
			info.put("logintype", "2");
		}
		return info;
	}

	public static boolean passwordRequired() {
		String tenantId = RequestContext.get().getTenantId();
		String s = SystemPropertyUtils.getProptyByTenant("login_api_is_support_non_password", tenantId);
		return "false".equalsIgnoreCase(s);
	}

	/**
	 * Hashes "id;account;tenant;userPk;userPassword" with 64-bit murmur and returns hex. The
	 * result is deterministic and changes whenever the user's stored password or any other part
	 * changes.
	 */
	public static String generatePassword(Object id, DynamicObject user) {
		RequestContext ctx = RequestContext.get();
		String key = id + ";" + ctx.getAccountId() + ";" + ctx.getTenantId() + ";" + user.getPkValue() + ";" + user.get(FIELD_SECRET);
		return Long.toHexString(Hash.mur64(key.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Looks up at most one app key by the derived number; an existing app is refreshed, otherwise
	 * a new one is created.
	 */
	private static DynamicObject getThirdApp(DynamicObject cfg, RequestContext ctx, String password) {
	    String number = getThirdAppNumber(cfg);
		QFilter[] filters = {new QFilter(NUMBER_STR, "=", number)};
		List<Object> list = QueryServiceHelper.queryPrimaryKeys(OPEN_3RDAPPS_STR, filters, null, 1);
		if (list.size() > 0) {
			return refreshThirdApp(password, list.get(0));
		} else {
			return createThirdApp(cfg, ctx, number, password);
		}
	}

	/**
	 * Prefers "ISC_" + upper-cased database type + "_" + a 32-bit hash of the key, capped at 20
	 * characters. For type sqlserver the prefix "ISC_SQLSERVER_" is already 14 characters, so a
	 * hash longer than 6 falls back to "I" + key, and if that is also over 20, to the bare key.
	 */
	public static String getThirdAppNumber(DynamicObject cfg) {
		String number = "ISC_" + cfg.getString("database_type").toUpperCase() + "_" + Hash.mur32(cfg.getPkValue());
		if (number.length() > 20) {
			number = "I" + cfg.getPkValue();
			if (number.length() > 20) {
				number = D.s(cfg.getPkValue());
			}
		}
		return number;
	}

	/**
	 * Re-encrypts the current password and forces status C and enable 1, so a disabled app or one
	 * holding an older secret is reset on every login-info request.
	 */
	private static DynamicObject refreshThirdApp(String password, Object id) {
		DynamicObject app = BusinessDataServiceHelper.loadSingle(id, OPEN_3RDAPPS_STR);
		app.set("syspwd", EncryptUtils.encryptPSW(password));
		app.set("status", "C");
		app.set("enable", 1);

		ExecutionData.execute(app, "save");
		return app;
	}

	private static DynamicObject createThirdApp(DynamicObject cfg, RequestContext ctx, String number, String password) {
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject(OPEN_3RDAPPS_STR);
		app.set(NUMBER_STR, number);
		// The suffix is a 16-bit hash of the config key, which separates the app names of configs
		// that share a name.
		app.set("name", cfg.get("name") + "_" + Hash.mur16(cfg.getPkValue()));
		app.set("status", "C");
		app.set("enable", 1);
		app.set("syspwd", EncryptUtils.encryptPSW(password));
		app.set("creator", ctx.getUserId());
		app.set("createtime", new Timestamp(System.currentTimeMillis()));

		ExecutionData.execute(app, "save");
		return app;
	}

	/**
	 * A non-empty newpwd wins over the stored password; a null or empty newpwd falls back to the
	 * password field.
	 */
	public static Object getPwd(DynamicObject cfg) {
		String newpwd = cfg.getString("newpwd");
		if (newpwd != null && newpwd.length() > 0) {
			return newpwd;
		}
		return cfg.get("password");
	}
}
