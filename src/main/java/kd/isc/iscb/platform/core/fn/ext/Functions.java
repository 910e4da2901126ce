/*
 * Wires the platform's services into the script engine in one static initializer: debug
 * coordination, logging, distributed locks, JSON serializers, property accessors, built-in
 * functions, error formatting, cancel checks and memory control. init is empty and exists only so
 * callers can force that initializer to run. The steps run in a fixed order inside one try block.
 * Any failure is logged and rethrown, and because Java does not retry class initialization, the
 * class then stays unusable.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.beans.PropertyChangeSupport;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ftp.script.FtpToolKit;
import kd.isc.iscb.platform.core.dc.IscScriptLogger;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ThisURL;
import kd.isc.iscb.platform.core.dc.f.script.DataFileToolKit;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteXLSXFnc;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.env.EnvironmentVariable;
import kd.isc.iscb.platform.core.fn.json.ApiResultSerializer;
import kd.isc.iscb.platform.core.fn.json.DynamicObjectSerializer;
import kd.isc.iscb.platform.core.fn.json.OperationResultSerializer;
import kd.isc.iscb.platform.core.fn.wf.GetWorkflowState;
import kd.isc.iscb.platform.core.fn.wf.InitiateWorkflow;
import kd.isc.iscb.platform.core.fn.wf.QueryWorkflowState;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.ErrorSerializer;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.LockFactory;
import kd.isc.iscb.util.misc.mem.ClassFilter;
import kd.isc.iscb.util.misc.mem.ObjectSizeCalculator;
import kd.isc.iscb.util.script.CancelSignal;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.control.advanced.DebugCoordinator;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class Functions {

    /**
     * Calling this forces class initialization; later calls do nothing.
     */
    public static void init() {
    }

    static {
        try {
            // 注入调试协调器
            DebugCoordinator.REF.set(new ScriptDebugCoordinator());
            // 日志
            initScriptLogger();
            // 锁
            initScriptLockFactory();
            // json序列化工具
            registerJsonSerializers();
            // 属性访问器
            registerPropertyAccessors();
            // 注册内嵌函数
            registerFunctions();
            // 错误信息序列化
            ErrorSerializer.REF.set(newErrorSerializer());
            // 取消信号
            CancelSignal.REF.set(newCancelSignal());
            // 内存
            initMemoryControl();
        } catch (Throwable e) {
            Log logger = LogFactory.getLog(Functions.class);
            logger.error("Functions_init_failed.", e);
            // Rethrowing makes class initialization fail, so later uses of Functions get
            // NoClassDefFoundError instead of running with only part of the hooks installed.
            throw e;
        }
    }

    /**
     * Constructing DefaultMemoryControl also initializes that class, which starts its scheduled
     * tasks.
     */
    private static void initMemoryControl() {
        // 注入控制器
        DefaultMemoryControl.REF.set(new DefaultMemoryControl());
        // 内存计算过滤
        ObjectSizeCalculator.registerFilter(new ClassFilter() {
            @Override
            public boolean isIgnored(Class<?> clazz) {
                // Instances of these metadata and change-support types, and of their subclasses,
                // are skipped when object sizes are measured.
                return DynamicObjectType.class.isAssignableFrom(clazz)
                        || PropertyChangeSupport.class.isAssignableFrom(clazz)
                        || DataEntityPropertyCollection.class.isAssignableFrom(clazz);
            }
        });
    }

    private static CancelSignal newCancelSignal() {
        return new CancelSignal() {
            public void check() throws TaskCancelException {
                // Script cancel checks delegate to SignalManager, so scripts see the platform
                // task's cancel state.
                SignalManager.checkCancelSignal();
            }
        };
    }

    private static ErrorSerializer newErrorSerializer() {
        return new ErrorSerializer() {
            public String toString(Throwable e) {
                return ShowStackTraceUtil.getErrorMsg(e);
            }
        };
    }

    private static void registerJsonSerializers() {
        // Adds serializers for API results, DynamicObject and operation results to the shared Json
        // utility.
        Json.register(new ApiResultSerializer());
        Json.register(new DynamicObjectSerializer());
        Json.register(new OperationResultSerializer());
    }

    private static void registerPropertyAccessors() {
        // Both accessors are registered on LifeScriptEngine itself rather than on a single script.
        LifeScriptEngine.register(new DynamicObjectPropertyAccessor());
        LifeScriptEngine.register(new WebApiContextPropertyAccessor());
    }

    private static void initScriptLogger() {
        LoggerFactory.REF.set(new LoggerFactory() {
            @Override
            public Logger getLogger(String name) {
                // The name and the class are ignored, and every request gets a new
                // IscScriptLogger.
                return new IscScriptLogger();
            }

            @Override
            public Logger getLogger(Class<?> cls) {
                return new IscScriptLogger();
            }
        });
    }

    private static void initScriptLockFactory() {
        // 使用DLock实现脚本锁
        LockFactory.INSTANCE.set(new LockFactory() {
            @Override
            public Lock getLock(final String key) {
                // Each getLock call creates a separate DLock under the /isc/script/sync/ path, so
                // callers that pass the same key contend for the same lock name.
                final DLock lock = DLock.create("/isc/script/sync/" + key).fastMode();
                return new Lock() {
                    // The wrapper forwards tryLock, unLock and close one to one to the DLock.
                    public boolean tryLock(int timeout) {
                        return lock.tryLock(timeout);
                    }

                    public void unLock() {
                        lock.unlock();
                    }

                    public void close() {
                        lock.close();
                    }
                };
            }
        });
    }

    private static void registerFunctions() {
        Script.register(new NewIntegerId());
        Script.register(new CheckCancelSignal());
        Script.register(new NewUUID());
        Script.register(new NewBOID());
        Script.register(new ThisURL());
        Script.register(new GetContext());
        Script.register(new WithContext());
        // ServiceFlowProcess is registered both as a callable function and as a simple engine.
        Script.register(ServiceFlowProcess.SERVICE_FLOW_PROCESS);
        Script.registerSimpleEngine(ServiceFlowProcess.SERVICE_FLOW_PROCESS);
        Script.register(new FtpToolKit());
        Script.register(new InitiateWorkflow());
        Script.register(new QueryWorkflowState());
        Script.register(new GetWorkflowState());
        Script.register(new FastJsonFormat());
        Script.register(new FastJsonParse());
        Script.register(new DataFileToolKit());
        Script.register(new FlatObjectToMapOrList());
        Script.register(new ReadXLSXFnc());
        Script.register(new WriteXLSXFnc());
        Script.register(new ReadCSVFnc());
        Script.register(new WriteCSVFnc());
        Script.register(new RSA_Decrypt());
        Script.register(new RSA_Encrypt());
        Script.register(new SM4Decrypt());
        Script.register(new SM4Encrypt());
        // This one is registered under the explicit name ISC_ENV.
        Script.register("ISC_ENV", new EnvironmentVariable());
        Script.register(new GetCreateTimeByCosmicId());
        Script.register(new GetCosmicIDRangeByDate());
        Script.register(new ParseJsoup());
        Script.register(new MapToURLEncodeString());
    }

}
