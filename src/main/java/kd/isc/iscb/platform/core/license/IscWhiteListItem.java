/*
 * Cached view of one isc_white_list row, holding the resource type, the resource key, hash,
 * signature and stored state, that decides whether the referenced resource is licensed. The static
 * block registers a factory so CacheableObjectManager can build instances from rows, and get
 * queries that cache by spk and type. isValid computes the state once through IscWhiteListUtil and
 * memoizes the boolean. When the computed state differs from the stored one, it submits a light
 * task that writes the new state back.
 */
package kd.isc.iscb.platform.core.license;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

class IscWhiteListItem implements ObjectSizeIgnored {
    private long id;
    private String type;
    private long pk;
    private String hash;
    private String state;
    private String sign;
    /**
     * null means not yet computed, which is why this is a Boolean and not a boolean. It is
     * volatile so a result stored by one thread is seen by others.
     */
    private volatile Boolean valid;

    static {
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<IscWhiteListItem>() {

            @Override
            public String entityType() {
                return "isc_white_list";
            }

            @Override
            public IscWhiteListItem create(DynamicObject cfg) {
                return new IscWhiteListItem(cfg);
            }

            @Override
            public Class<IscWhiteListItem> target() {
                return IscWhiteListItem.class;
            }

        });
    }

    private IscWhiteListItem(DynamicObject cfg) {
        hash = cfg.getString("hash");
        sign = cfg.getString("sign");
        type = cfg.getString("type");
        // spk is stored as text and turned into the resource's long id.
        pk = D.l(cfg.getString("spk"));
        state = cfg.getString("state");
        id = cfg.getLong("id");
    }

    boolean isValid() {
        return isValid(null);
    }

    boolean isValid(DynamicObject res) {
        // The volatile field is read once into a local. Concurrent first callers may each compute
        // the state and each store a result.
        Boolean valid = this.valid;
        if (valid != null) {
            return valid;
        }
        String state = IscWhiteListUtil.getState(type, pk, hash, sign, res);
        if (!state.equals(this.state)) {
            // The write-back is asynchronous, so this method returns before the row's state
            // changes.
            LightTaskManager.submit(createTaskForUpdateState(state));
        }
        Boolean b = IscWhiteListUtil.isValid(state);
        // Once set, the result is never recomputed for this instance, and any res passed in later
        // calls is ignored.
        this.valid = b;
        return b;
    }

    private LightTask createTaskForUpdateState(final String state) {
        return new LightTask() {
            @Override
            public void run() {
                IscWhiteListUtil.updateState(IscWhiteListItem.this.id, state);
            }

            // Each task created here gets its own random id.
            private String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }
        };
    }

    static IscWhiteListItem get(String type, long id) {
        // The id is compared as a string because spk holds text. type narrows the match to one
        // entity type.
        QFilter filter = new QFilter("spk", "=", String.valueOf(id)).and(new QFilter("type", "=", type));
        return CacheableObjectManager.getByFilter(IscWhiteListItem.class, filter);
    }

}
