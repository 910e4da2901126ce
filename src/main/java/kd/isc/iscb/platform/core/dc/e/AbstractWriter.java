/*
 * Base for writers that send mapped records to a target connection, with optional transaction
 * control kept in an inner TC object. Subclasses call prepare to start, commitTransaction to
 * commit and rollback to undo. close runs the subclass's innerClose and then restores the
 * connection's original auto-commit mode.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * 抽象写对象的属性
 * 
 *
 */
public abstract class AbstractWriter implements ObjectWriter<Map<String, Object>> {
    protected DataCopyConsumer param;
    private TC tc;

    public AbstractWriter(DataCopyConsumer param) {
        this.param = param;
        this.tc = new TC();
    }

    public final void close() {
        try {
            innerClose();
        } finally {
            // Runs even if innerClose throws, so the auto-commit mode saved in begin is put back.
            tc.close();
        }
    }

    protected void innerClose() {

    }

    @Override
    public boolean rollback(Throwable error) {
        return tc.rollback(error);
    }

    protected final void prepare() {
        tc.begin();
    }

    protected final void commitTransaction() {
        tc.commit();
    }

    /**
     * 事务控制
     * 
     *
     */
    private class TC {
        private boolean originalTrans;
        private boolean hasTrans = false;
        protected ConnectionWrapper cn;

        private void begin() {
            // A non-null connection means begin already ran, so repeat calls do nothing, even when
            // no transaction was opened.
            if (cn != null) {
                return;
            }
            cn = param.getTargetConnection();
            // 出错需回滚、连接支持事务且目标为表时，启用事务
            if (param.isRollbackOnError() && cn.supportsTransaction() && param.targetIsTable()) {
                originalTrans = cn.getAutoCommit();
                cn.setAutoCommit(false);
                hasTrans = true;
            }
        }

        private boolean rollback(Throwable error) {
            if (hasTrans) {
                cn.rollback();
            }

            // Returning hasTrans tells the caller whether anything was undone; false means no
            // transaction was ever opened.
            return hasTrans;
        }

        private void commit() {
            if (hasTrans) {
                cn.commit();
            }
        }

        private void close() {
            if (hasTrans) {
                cn.setAutoCommit(originalTrans);
            }
        }

    }
}
