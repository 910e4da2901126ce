/*
 * Tracks one outgoing message by its id and content and records the publish result in
 * t_iscb_mq_data_published. The request context is captured at construction. Each state update
 * restores it and then runs a single UPDATE on its own ISCB connection, which is closed
 * afterwards. setSuccess writes S; setFailed writes F together with a short and a full stack
 * trace.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @Description：消息发布信息的数据获取与处理
 */
public class PublishedMessage {
    private RequestContext ctx;

    private long id;

    private byte[] data;

    /**
     * 记录发布消息的id和内容
     */
    public PublishedMessage(long id, byte[] data, Charset charset) {
        this.ctx = RequestContext.get();
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    /**
     * 更新为处理成功
     */
    public void setSuccess() {
        String sql = "UPDATE t_iscb_mq_data_published SET fstate='S' where fid=" + this.id;
        this.updateState(sql);
    }

    /**
     * 更新为处理失败
     */
    public void setFailed(Throwable e) {
        // The id is a long, so it is concatenated directly; the trace texts are bound as
        // parameters.
        String sql = "UPDATE t_iscb_mq_data_published SET fstate='F', fstack_trace=?, fstack_trace_tag=?  where fid=" + this.id;
        String s = StringUtil.toString(e);
        List<Object> values = new ArrayList();
        // The first value fills the short fstack_trace column; the second keeps the whole text in
        // fstack_trace_tag.
        values.add(StringUtil.trim(s, 50));
        values.add(s);
        List<Integer> types = new ArrayList();
        // 12 is java.sql.Types.VARCHAR, one entry for each bound value.
        types.add(12);
        types.add(12);
        this.updateState(sql, values, types);
    }

    /**
     * 数据链接方式及更新操作
     */
    private void updateState(String sql, List<Object> values, List<Integer> types) {
        // The update may run on a different thread from the one that created the message, so the
        // original context is restored before getting the connection.
        RequestContextCreator.restoreForMQ(this.ctx);
        Connection cn = TX.getConnection("ISCB", false, new String[0]);

        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }

    }

    /**
     * 执行无参数的状态更新
     */
    private void updateState(String sql) {
        RequestContextCreator.restoreForMQ(this.ctx);
        Connection cn = TX.getConnection("ISCB", false, new String[0]);

        try {
            DbUtil.executeUpdate(cn, sql);
        } finally {
            DbUtil.close(cn, true);
        }

    }

    /**
     * 获取消息内容
     */
    public byte[] getData() {
        return this.data;
    }
}
