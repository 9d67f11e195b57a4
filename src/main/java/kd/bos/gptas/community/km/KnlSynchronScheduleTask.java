/*
 * Scheduled job that imports articles for the enabled top-level knowledge groups. execute reads
 * the assistant number from the job parameters under the key type. getDomains turns it into the
 * numbers of matching knl_group rows. Those numbers and the whole parameter map then go to
 * ArticleHandler.importArticle.
 */
package kd.bos.gptas.community.km;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.community.article.handler.ArticleHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 知识社区数据源定时任务.
 *
 */
public class KnlSynchronScheduleTask extends AbstractTask {
    @Override
    public void setTaskId(String id) {
        // The id is prefixed with the class name before it reaches the base task, so an id of 42
        // becomes KnlSynchronScheduleTask42.
        super.setTaskId("KnlSynchronScheduleTask" + id);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // 助理
        String assistantNumber = (String) map.get("type");
        ArticleHandler.importArticle(getDomains(assistantNumber), map);
    }

    private List<String> getDomains(String assistantNumber) {
        List<String> domains = new ArrayList<>(20);
        // The fourth slot is filled only when an assistant number is given; otherwise it stays
        // null.
        QFilter[] qFilters = new QFilter[4];
        qFilters[0] = new QFilter("status", "=", "C");
        qFilters[1] = new QFilter("level", "=", 1);
        qFilters[2] = new QFilter("enable", "=", "1");// 启用
        // 助理域匹配
        if (StringUtils.isNotBlank(assistantNumber)) {
            qFilters[3] = new QFilter("type", "=", assistantNumber);
        }
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group", "number", qFilters);
        Iterator<Map.Entry<Object, DynamicObject>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            String number = entry.getValue().getString("number");
            domains.add(number);
        }
        return domains;
    }
}
