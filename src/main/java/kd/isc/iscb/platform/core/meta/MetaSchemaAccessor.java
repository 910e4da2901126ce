/*
 * Runs a read, write or execute call against a metadata object's data source. run parses the
 * object's type into the private Type enum and rejects any method that type does not support. It
 * then opens a connection through the data source named by group_id and dispatches to the type's
 * read, write or execute. SERVICE and QUERY pass their calls to ServiceUtil.callService.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;

public class MetaSchemaAccessor {

    /**
     * The three kinds of call a caller can request; each Type states which of them it accepts.
     */
    public enum Method {
        READ, WRITE, EXECUTE
    }

    public static Object run(DynamicObject meta, Method method, Map<String, Object> params, String proxy_user) {
        // Enum.valueOf needs the stored type to match a constant name exactly, so any other value
        // throws IllegalArgumentException before a connection is made.
        Type type = Type.valueOf(meta.getString("type"));
        // The support check comes before createConnection, so an unsupported combination such as
        // VIEW with WRITE fails without loading the data source.
        if (!type.supports(method)) {
            throw new UnsupportedOperationException("不支持（" + method + "）测试方法。");
        }
        ConnectionWrapper cn = createConnection(meta);
        switch (method) {
            case READ:
                return type.read(cn, meta, params, proxy_user);
            case WRITE:
                return type.write(cn, meta, params, proxy_user);
            case EXECUTE:
                return type.execute(cn, meta, params, proxy_user);
            default:
                throw new UnsupportedOperationException(method.name());

        }
    }

    /**
     * Loads the isc_data_source record whose id is the meta's group_id, then asks
     * ConnectionManager for the connection of its dblink_id. The resource license flag from
     * IscLicenseUtil is pushed first and popped in finally, so the push stays balanced even when
     * loading or connecting throws.
     */
    private static ConnectionWrapper createConnection(DynamicObject meta) {
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(meta));
        try {
            DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.getLong("group_id"), "isc_data_source");

            ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"));

            return cn;
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Supported methods per type: TABLE and ENTITY take READ and WRITE, VIEW only READ, SERVICE
     * EXECUTE and WRITE, QUERY EXECUTE and READ, and STRUCT none.
     */
    private enum Type {
        TABLE {
            @Override
            boolean supports(Method method) {
                return Method.WRITE == method || Method.READ == method;
            }
        },
        VIEW {
            @Override
            boolean supports(Method method) {
                return Method.READ == method;
            }
        },
        ENTITY {
            @Override
            boolean supports(Method method) {
                return Method.WRITE == method || Method.READ == method;
            }
        },
        SERVICE {
            @Override
            boolean supports(Method method) {
                // For this type WRITE and EXECUTE both call the same service with the same
                // arguments.
                return Method.EXECUTE == method || Method.WRITE == method;
            }

            @Override
            protected Object execute(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
                return ServiceUtil.callService(cn, meta, data, proxy_user);
            }

            @Override
            protected Object write(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
                return ServiceUtil.callService(cn, meta, data, proxy_user);
            }
        },
        QUERY {
            @Override
            boolean supports(Method method) {
                return Method.EXECUTE == method || Method.READ == method;
            }

            @Override
            protected Object execute(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
                return ServiceUtil.callService(cn, meta, data, proxy_user);
            }

            @Override
            protected Object read(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
                return ServiceUtil.callService(cn, meta, data, proxy_user);
            }
        },
        STRUCT {
            @Override
            boolean supports(Method method) {
                return false;
            }
        };

        abstract boolean supports(Method method);

        /**
         * Defaults for types that do not override a method; the name in the message tells which
         * type and method were reached.
         */
        protected Object execute(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
            throw new UnsupportedOperationException(name() + ".execute");
        }

        protected Object write(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
            throw new UnsupportedOperationException(name() + ".write");
        }

        protected Object read(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
            throw new UnsupportedOperationException(name() + ".read");
        }
    }


}
