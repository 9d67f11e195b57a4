/*
 * Extension point that builds a source link for one knowledge record.
 */
package kd.bos.gptas.api.km;

import kd.bos.gptas.api.km.event.UrlCreateEvent;

/**
 * 知识来源链接生成
 */
public interface KMUrlCreator {

    String getUrl(UrlCreateEvent event);
}
