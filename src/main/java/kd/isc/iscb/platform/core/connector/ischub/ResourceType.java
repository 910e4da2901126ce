/*
 * Lists the event-source kinds. Each constant's name equals the metadata name of its records,
 * which lets EventSrcUtil turn an entity name into a constant with valueOf and lets cache lookups
 * use name() as the source type. Each constant supplies the retriever that reads its metadata.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import kd.isc.iscb.platform.core.connector.ischub.retriever.MetaRetriever;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.DataCopyTriggerMeta;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.DataSourceMeta;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.ServiceFlowMeta;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.UserDefinedEventMeta;

/**
 * 事件源的类型
 */
public enum ResourceType {
    /**
     * 数据源
     */
    isc_data_source {
        @Override
        MetaRetriever getMetaRetriever() {
            // Each call creates a new retriever bound to this constant.
            return new DataSourceMeta(this);
        }
    },

    /**
     * 数据同步
     */
    isc_data_copy_trigger {
        @Override
        MetaRetriever getMetaRetriever() {
            return new DataCopyTriggerMeta(this);
        }
    },

    /**
     * 服务流
     */
    isc_service_flow {
        @Override
        MetaRetriever getMetaRetriever() {
            return new ServiceFlowMeta(this);
        }
    },

    /**
     * 自定义事件
     */
    isc_user_defined_event {
        @Override
        MetaRetriever getMetaRetriever() {
            return new UserDefinedEventMeta(this);
        }
    };

    /**
     * 获取相应类型的元数据读取器
     *
     * @return 相应类型的元数据读取器实例
     */
    abstract MetaRetriever getMetaRetriever();

}
