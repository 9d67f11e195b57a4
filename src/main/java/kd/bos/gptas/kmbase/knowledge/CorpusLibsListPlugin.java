/*
 * Runs the corpus library list: its data provider fills each row's knowledge count, and a
 * management button opens the knowledge list for the focused library. The button's beforeClick
 * loads the focused row and stores its number, data source, index method and type number in the
 * page cache. Click, called after beforeClick, reads them back to pass as custom parameters and as
 * a type filter. The page cache is the only link between the two handlers.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class CorpusLibsListPlugin extends AbstractListPlugin {

    private static final String ENTITY_KNL_CORPUS = "knl_corpus";
    private static final String ENTITY_CORPUS_LIBS = "corpus_libs";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_KNL_COUNT = "knlcount";

    private static final String BTN_KNL_MANAGEMENT = "knl_mgmt";

    public void registerListener(EventObject e) {
        addClickListeners(BTN_KNL_MANAGEMENT);
    }

    /**
     * With no focused row nothing is cached, so click reuses whatever the cache kept from an
     * earlier selection.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String opKey = ((Button) source).getKey();
            if (BTN_KNL_MANAGEMENT.equalsIgnoreCase(opKey)) {
                Object pkId = ((IListView) this.getView()).getFocusRowPkId();
                if (pkId != null) {
                    this.cacheFields(pkId);
                }
            }
        }
    }

    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String opKey = ((Button) source).getKey();
            if (BTN_KNL_MANAGEMENT.equalsIgnoreCase(opKey)) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(ENTITY_KNL_CORPUS);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // Reads the values stored by beforeClick; the library number serves both as the
                // type parameter and as the tree filter on type.
                String assistantNum = getPageCache().get("type");
                String dataSource = getPageCache().get("datasource");
                String repoId = getPageCache().get("repoid");
                String assistantType = getPageCache().get("assistanttype");
                showParameter.setCustomParam("type", assistantNum);
                showParameter.setCustomParam("repoid", repoId);
                showParameter.setCustomParam("assistanttype", assistantType);
                showParameter.setCustomParam("datasource", dataSource);
                showParameter.getTreeFilterParameter().getQFilters()
                        .add(new QFilter("type", "=", assistantNum));
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in a provider that adds per-library knowledge counts to each page of rows.
        args.setListDataProvider(new CorpusLibsDataProvider());
    }

    /**
     * Returns true only when an index method was found and repoid was set; note that repoid holds
     * the index method string itself. A blank number or data source keeps the previously cached
     * value, unlike the index method branch below.
     */
    private boolean cacheFields(Object pkId) {
        // Loads only the listed fields; a missing record returns false and leaves the cache
        // unchanged.
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(pkId, ENTITY_CORPUS_LIBS,
                "number,type,productline,indexmethod,status,datasource");
        if (null == dynamicObject) {
            return false;
        }
        if (dynamicObject.containsProperty(PROP_NUMBER)) {
            String libNumber = dynamicObject.getString(PROP_NUMBER);
            if (StringUtils.isNotBlank(libNumber)) {
                this.getView().getPageCache().put("type", libNumber);
            }
        }
        if (dynamicObject.containsProperty("datasource")) {
            String dataSource = dynamicObject.getString("datasource");
            if (StringUtils.isNotBlank(dataSource)) {
                this.getView().getPageCache().put("datasource", dataSource);
            }
        }
        String repoIdStr = "";
        String indexMethod = dynamicObject.getString("indexmethod");
        if (StringUtils.isNotBlank(indexMethod)) {
            repoIdStr = indexMethod;
        }
        // With a blank index method, assistanttype and repoid are cleared.
        if (StringUtils.isBlank(repoIdStr)) {
            this.getView().getPageCache().put("assistanttype", "");
            this.getView().getPageCache().put("repoid", "");
            return false;
        }
        this.getView().getPageCache().put("repoid", repoIdStr);

        // type is a referenced object; its number becomes the assistant type, blank when it is empty.
        DynamicObject type = dynamicObject.getDynamicObject("type");
        String assistantType = type == null ? "" : type.getString(PROP_NUMBER);
        this.getView().getPageCache().put("assistanttype", assistantType);
        return true;
    }

    /**
     * 重写 AbstractListPlugin 默认的数据提供
     * 
     * 实现对知识数量进行统计（根据 type 为键统计）
     * 
     */
    static class CorpusLibsDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Counts are added after the normal page is loaded; empty pages and list layouts
            // without the knlcount column are returned untouched.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (CollectionUtils.isEmpty(rows)) {
                return rows;
            }
            // 检查是否存在需要填充的属性
            DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
            if (!properties.containsKey(PROP_KNL_COUNT)) {
                return rows;
            }

            // Loads every knowledge row with no filter, then groups the rows by their group's type
            // in memory; rows without a group type are dropped from the grouping.
            DynamicObjectCollection knowledges = QueryServiceHelper.query(ENTITY_KNL_CORPUS, "id,group.type", null);
            if (knowledges.isEmpty()) {
                return rows;
            }

            // 使用流和lambda表达式将集合按照字段值进行分组
            Map<String, List<DynamicObject>> typeKnowledgeMap = knowledges.stream()
                    .filter(e -> null != e.get("group.type"))
                    .collect(Collectors.groupingBy(e -> e.getString("group.type")));

            // For example, if three knowledge rows have a group type equal to a row's number,
            // knlcount becomes 3; rows with no match keep the value they were loaded with.
            for (DynamicObject row : rows) {
                String libNumber = row.getString(PROP_NUMBER);
                if (!typeKnowledgeMap.containsKey(libNumber)) {
                    continue;
                }
                row.set(PROP_KNL_COUNT, typeKnowledgeMap.get(libNumber).size());
            }
            return rows;
        }
    }
}
