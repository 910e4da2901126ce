// Stand-in for the host platform's API (kd.bos): runs an entity operation (save, delete or one named in the metadata) with its plug-ins
// and the operation business rules bound to it (bos_opbizruleset; rule id = plug-in class in the classpath files opbizrules.properties).
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.OperationInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {
	private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);
	private static final Properties RULES = new Properties();

	static {
		try {
			for (Enumeration<URL> e = OperationServiceHelper.class.getClassLoader().getResources("opbizrules.properties"); e.hasMoreElements();) {
				try (InputStream in = e.nextElement().openStream()) {
					RULES.load(in);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * {@code data} holds data entities or keys (keys are loaded first). A delete removes them; any other operation sets the
	 * operation's "set" values, stamps modifytime (when the entity has it) and saves. Plug-ins (then the bound rules) get
	 * endOperationTransaction inside the transaction and
	 * afterExecuteOperationTransaction after it. Errors come back in the result (nothing is written then).
	 */
	public static OperationResult executeOperate(String operation, String entity, Object[] data, OperateOption option) {
		OperationResult r = new OperationResult();
		MainEntityType t;
		OperationInfo op;
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		DynamicObject[] objs;
		try {
			t = EntityMetadataCache.getDataEntityType(entity);
			op = t.getOperations().get(operation);
			if (op == null) {
				return fail(r, null, "实体" + entity + "没有操作" + operation + " (entity " + entity + " has no operation " + operation + ")");
			}
			objs = data instanceof DynamicObject[] ? (DynamicObject[]) data : load(t, data);
			List<String> classes = new ArrayList<>(op.plugins);
			for (DynamicObject rule : QueryServiceHelper.query("bos_opbizruleset", "opbizrule",
					new QFilter[] { new QFilter("objecttype", "=", entity), new QFilter("entryentity.operationkey", "=", operation) })) {
				classes.add(RULES.getProperty(rule.getString("opbizrule"), rule.getString("opbizrule")));
			}
			for (String cls : classes) {
				AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) TypesContainer.getOrRegister(cls).getDeclaredConstructor().newInstance();
				p.setOption(option == null ? OperateOption.create() : option);
				plugins.add(p);
			}
		} catch (Exception e) {
			return fail(r, null, String.valueOf(e.getMessage()));
		}
		try (TXHandle tx = TX.required()) {
			try {
				if ("delete".equals(op.type)) {
					List<Object> pks = new ArrayList<>();
					for (DynamicObject o : objs) {
						pks.add(o.getPkValue());
					}
					OrmStore.delete(t, pks);
				} else {
					for (DynamicObject o : objs) {
						for (Map.Entry<String, Object> e : op.sets.entrySet()) {
							o.set(e.getKey(), e.getValue());
						}
						if (t.getProperties().containsKey("modifytime")) {
							o.set("modifytime", new java.sql.Timestamp(System.currentTimeMillis()));
						}
					}
					OrmStore.save(objs);
				}
				for (AbstractOperationServicePlugIn p : plugins) {
					p.endOperationTransaction(new EndOperationTransactionArgs(operation, objs));
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				LOG.warn("operation " + operation + " of " + entity + " failed", e);
				return fail(r, objs.length == 1 ? objs[0].getPkValue() : null, String.valueOf(e.getMessage()));
			}
		}
		for (DynamicObject o : objs) {
			r.getSuccessPkIds().add(o.getPkValue());
		}
		for (AbstractOperationServicePlugIn p : plugins) {
			p.afterExecuteOperationTransaction(new AfterOperationArgs(operation, objs));
		}
		return r;
	}

	private static DynamicObject[] load(MainEntityType t, Object[] pks) {
		return OrmStore.load(t, Arrays.asList(pks)).toArray(new DynamicObject[0]);
	}

	private static OperationResult fail(OperationResult r, Object pk, String message) {
		r.setSuccess(false);
		r.setMessage(message);
		r.getAllErrorOrValidateInfo().add(new OperateInfo("", message, pk));
		return r;
	}
}
