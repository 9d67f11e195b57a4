/*
 * Hides the two developer community entities from the knowledge source list by adding a not in
 * filter on number to every list query.
 */
package kd.bos.gptas.community.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 隐藏知识社区相关实体
 *
 */
public class KnowledageSourceListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        Set<String> community = new HashSet<String>();
        community.add("developer_community_article");
        community.add("developer_community_qa");
        e.addCustomQFilter(new QFilter("number", "not in", community));
    }
}
