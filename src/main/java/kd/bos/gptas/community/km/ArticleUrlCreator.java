/*
 * Builds the public link for one knowledge record, loading just its number and data source by the
 * event's id and entity and formatting the number into a fixed community address.
 */
package kd.bos.gptas.community.km;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.km.KMUrlCreator;
import kd.bos.gptas.api.km.event.UrlCreateEvent;

/**
 * Q&A官网链接生成.
 *
 */
public class ArticleUrlCreator implements KMUrlCreator {

    @Override
    public String getUrl(UrlCreateEvent event) {
        String entityNumber = event.getEntityId();
        Long knlId = event.getId();
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(knlId, entityNumber, "number,datasource");
        String number = dynamicObject.getString("number");
        long dataSourceId = dynamicObject.getLong("datasource");

        // 数据来源是社区，才生成链接
        if (StringUtils.isNotBlank(number) && (dataSourceId == 1000L || dataSourceId == 1001L)) {
            return String.format("https://community.example/knowledge/%s", number);
        }

        // Empty rather than null means no link, both for a blank number and for any data source
        // other than 1000 or 1001.
        return "";
    }
}
