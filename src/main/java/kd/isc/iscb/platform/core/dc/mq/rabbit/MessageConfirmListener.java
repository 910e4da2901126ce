/*
 * Tracks messages published on a RabbitMQ confirm-mode channel until the broker acknowledges or
 * rejects them. The publisher registers each message under the channel's next publish sequence
 * number before sending, and removes it again if sending throws. Broker acks mark the matching
 * messages successful and nacks mark them failed, and a confirm flagged as multiple covers every
 * pending number up to and including the given one. Map access goes through synchronized methods
 * because both the publishing side and the confirm callbacks touch it.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import com.rabbitmq.client.ConfirmListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;

final class MessageConfirmListener implements ConfirmListener {
    private static Log logger = LogFactory.getLog(MessageConfirmListener.class);

    // 确认集合：seq->PublishedMessage
    private final TreeMap<Long, PublishedMessage> confirmSet = new TreeMap<Long, PublishedMessage>();

    public MessageConfirmListener() {
    }

    @Override
    public void handleAck(long treeSeq, boolean mutiple) {
        // Exceptions are logged and swallowed here, so nothing is thrown back into the client's
        // confirm dispatch.
        try {
            if (mutiple) {
                Collection<PublishedMessage> entries = removeMultiple(treeSeq);
                for (PublishedMessage msg : entries) {
                    setSuccess(msg);
                }
            } else {
                PublishedMessage msg = remove(treeSeq);
                setSuccess(msg);
            }
        } catch (Throwable e) {
            logger.warn("handleAck failed.", e);
        }
    }

    private void setSuccess(PublishedMessage msg) {
        try {
            msg.setSuccess();
        } catch (Throwable e) {
            logger.warn("handleAck failed. id=" + msg.getId(), e);
        }
    }

    @Override
    public void handleNack(long treeSeq, boolean mutiple) {
        try {
            if (mutiple) {
                Collection<PublishedMessage> entries = removeMultiple(treeSeq);
                for (PublishedMessage msg : entries) {
                    setLeaked(msg);
                }
            } else {
                PublishedMessage msg = remove(treeSeq);
                setLeaked(msg);
            }
        } catch (Throwable e) {
            logger.warn("handleNack failed.", e);
        }
    }

    private void setLeaked(PublishedMessage msg) {
        try {
            // A nack carries no exception, so the failure is recorded with a null cause.
            msg.setFailed(null);
        } catch (Throwable e) {
            logger.warn("handleNack failed. id=" + msg.getId(), e);
        }
    }

    private synchronized PublishedMessage remove(long treeSeq) {
        return confirmSet.remove(treeSeq);
    }

    private synchronized Collection<PublishedMessage> removeMultiple(long maxSeq) {
        // headMap(maxSeq + 1) selects the keys up to and including maxSeq: with 5, 6, 7 and 9
        // pending and maxSeq 7, it yields 5, 6 and 7 and leaves 9.
        SortedMap<Long, PublishedMessage> head = confirmSet.headMap(maxSeq + 1);
        // The head map is a live view, so its values are copied before clear() also removes those
        // entries from confirmSet.
        Collection<PublishedMessage> entries = new ArrayList<PublishedMessage>(head.size());
        entries.addAll(head.values());
        head.clear();
        return entries;
    }

    synchronized void monitor(long treeSeq, PublishedMessage msg) {
        confirmSet.put(treeSeq, msg);
    }

    synchronized void commit(long buf) {
    }

    /**
     * Called when basicPublish throws, so the message is no longer waiting on any confirm.
     */
    synchronized void rollback(long treeSeq) {
        confirmSet.remove(treeSeq);
    }
}
