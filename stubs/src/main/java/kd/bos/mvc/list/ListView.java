// Stand-in for the host platform: a list view of a bill entity, with its selection and data.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<Object> selectedPkIds = new ArrayList<>();
    private int refreshCount;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected String metadataId() {
        return getBillFormId();
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    protected BaseModel createModel() {
        return null;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** Sets up the filter panel: one column "<field>.id" per base data field. */
    @Override
    protected void loadData() {
        List<FilterColumn> columns = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
            if (p instanceof BasedataProp) {
                columns.add(new FilterColumn(p.getName() + ".id"));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, columns);
        fireListPlugins(p -> p.filterContainerInit(args));
    }

    /** Stub-only: calls the list plug-ins of the view, in order. */
    public void fireListPlugins(Consumer<AbstractListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedPkIds.isEmpty() ? null : selectedPkIds.get(0);
    }

    /** Stub-only: the user selects these rows (the first gets the focus). */
    public void setSelectedRows(Object... pkIds) {
        selectedPkIds.clear();
        selectedPkIds.addAll(Arrays.asList(pkIds));
    }

    /**
     * In this stub a refresh only counts the call and reloads no rows, unlike the platform's list
     * view, whose refresh reloads the rows it shows.
     */
    public void refresh() {
        refreshCount++;
    }

    /** Stub-only: how often the list was refreshed. */
    public int getRefreshCount() {
        return refreshCount;
    }

    /** Stub-only: the rows the list shows, through setFilter and the plug-ins' data provider. */
    public DynamicObjectCollection getListData() {
        SetFilterEvent filter = new SetFilterEvent(this);
        fireListPlugins(p -> p.setFilter(filter));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireListPlugins(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(filter.getCustomQFilters());
        filters.addAll(((ListShowParameter) parameter).getTreeFilterParameter().getQFilters());
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        return provider.getData(0, Integer.MAX_VALUE);
    }

    /** Runs the operation on the selected rows. */
    @Override
    protected OperationResult execute(FormOperate operate) {
        DynamicObject[] rows = new DynamicObject[selectedPkIds.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.loadSingle(selectedPkIds.get(i), getBillFormId());
        }
        return OperationServiceHelper.executeOperate(operate.getOperateKey(), getBillFormId(), rows, operate.getOption());
    }

    @Override
    protected OperationResult reload() {
        refresh();
        return success();
    }
}
