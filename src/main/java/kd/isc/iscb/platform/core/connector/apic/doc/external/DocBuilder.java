package kd.isc.iscb.platform.core.connector.apic.doc.external;

import kd.isc.iscb.platform.core.apic.IscApiMeta;

/**
 * @Description 文档构建器
 **/
public interface DocBuilder {
    /**
     * 新建pdf文件
     */
    Pdf preparePdf();

    /**
     * 为pdf添加内容
     *
     * @param apiMeta
     * @param pdf
     * @return 最终pdf生成路径
     */
    String addContent(IscApiMeta apiMeta, Pdf pdf);


}
