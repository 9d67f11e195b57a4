/*
 * Drives a modal, three-tab wizard form for editing a corpus library: base info, data source and
 * chunking strategy. The user moves through the tabs with next and previous buttons or by
 * selecting a tab, and each tab shows its own set of buttons. When data is bound, the form sets
 * the bill status from the status field and fills defaults. It then checks once whether knowledge
 * rows exist in groups typed with this library's number, caches that flag in the page cache, and
 * locks key fields if any are found. The strategy tab builds its cards from that flag and the bill
 * status, a card click writes the chosen strategy into the header field, and save validates or
 * fills the chunk settings from that field.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.sql.ResultSet;
import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.utils.IFrameUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorpusLibsFormPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener {

    private static final String SYSTEM_TYPE = "bos-devportal-gptas";

    // 标识
    private static final String OP_SAVE = "save";

    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_LAST_STEP = "btnlaststep";
    private static final String BTN_NEXT_STEP = "btnnextstep";
    private static final String BTN_OK = "btnok";

    private static final String CONTROL_STEP_TAB = "steptab";
    private static final String ENTRY_CHUNK_STRATEGY = "strategyentry";
    private static final String TAB_BASE_INFO = "tabbaseinfo";
    private static final String TAB_DATA_SOURCE = "tabdatasource";
    private static final String TAB_STRATEGY = "tabstrategy";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_TYPE = "type";
    private static final String PROP_INDEX = "indexmethod";
    private static final String PROP_STRATEGY_TITLE = "strategytitle";
    private static final String PROP_STRATEGY_IMAGE = "strategyimage";
    private static final String PROP_STRATEGY_VALUE = "strategyvalue";
    private static final String PROP_CHUNK_STRATEGY = "chunkstrategy";
    private static final String PROP_CHUNK_SIZE = "chunksize";
    private static final String PROP_CHUNK_OVERLAP = "chunkoverlap";
    private static final String PROP_SEPARATORS = "separators";

    private static final String PROP_DATA_SOURCE = "datasource";

    private static final String PROP_UPDATE_STRATEGY = "updatestrategy";

    private static final String IMAGE_URL_AUTO_CHUNK = "/images/pc/other/auto_chunk.png";
    private static final String IMAGE_URL_CUSTOM_CHUNK = "/images/pc/other/custom_chunk.png";

    private static final String CHUNK_STRATEGY_AUTO = "auto";
    private static final String CHUNK_STRATEGY_CUSTOM = "custom";
    /**
     * Default separator string written on save when automatic chunking is chosen, together with
     * overlap 0.
     */
    private static final String CHUNK_DEFAULT_SEPARATORS = ",.,。,";

    private static final Logger log = LoggerFactory.getLogger(CorpusLibsFormPlugin.class);

    /**
     * Page-cache key holding "true" or "false" from hasKnowledge, written in afterBindData so the
     * strategy tab can reuse it without querying again.
     */
    private static final String CACHE_HAS_KNL = "hasKnowledge";

    /**
     * Keys passed to setEnable(false) by setLock; the list mixes field keys with the data source
     * and strategy tab keys.
     */
    static String[] lockFields = new String[] { PROP_NUMBER, PROP_TYPE, PROP_INDEX, TAB_DATA_SOURCE, TAB_STRATEGY };

    /**
     * Overwrites the requested show type so the form always opens as a modal dialog.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void registerListener(EventObject e) {
        // The click handler acts on the next and previous buttons; any other key, OK included,
        // does nothing there.
        addClickListeners(BTN_LAST_STEP, BTN_NEXT_STEP, BTN_OK);
        Tab tab = this.getControl(CONTROL_STEP_TAB);
        tab.addTabSelectListener(this);

        // The strategy cards are rows of an entry; entryRowClick carries the clicked card's value
        // into the header strategy field.
        EntryGrid strategyEntry = this.getControl(ENTRY_CHUNK_STRATEGY);
        strategyEntry.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Starts with the base info tab's button set, the same one tabSelected applies for that
        // tab.
        this.getView().setVisible(true, BTN_CANCEL, BTN_NEXT_STEP);
        this.getView().setVisible(false, BTN_OK, BTN_LAST_STEP);
        setBillStatus(); // 单据状态
        // Runs before the changed flag is reset, so the defaults it writes are not counted as user
        // edits.
        loadEmptyField(); // 设置默认值

        // Needs the bound model because the query filters by the number field; the result is
        // cached as text so tabSelected can reuse it.
        boolean hasKnowledge = this.hasKnowledge();
        getPageCache().put(CACHE_HAS_KNL, Boolean.toString(hasKnowledge));
        if (hasKnowledge) {
            this.setLock();
        }

        // Clears the changed flag raised by the default values, so the defaults alone do not leave
        // the form marked as modified.
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            // 按钮点击事件
            Button btn = (Button) source;
            String key = btn.getKey();
            // Both step buttons go to switchTab, which picks the target tab from the current one.
            switch (key) {
            case BTN_NEXT_STEP:
            case BTN_LAST_STEP:
                this.switchTab(key);// 切换页签
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reads the value column of the clicked card row; a value other than the two strategies
        // leaves the header field unchanged.
        String strategy = (String) this.getModel().getValue(PROP_STRATEGY_VALUE, evt.getRow());
        if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
            this.getModel().setValue(PROP_CHUNK_STRATEGY, CHUNK_STRATEGY_AUTO);
        } else if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
            this.getModel().setValue(PROP_CHUNK_STRATEGY, CHUNK_STRATEGY_CUSTOM);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (PROP_TYPE.equals(name)) {
            // Only the first change-set entry is read; clearing the type returns early and keeps
            // the data source and its enabled state.
            Object newType = e.getChangeSet()[0].getNewValue();
            if (null == newType) {
                return;
            }
            String type = ((DynamicObject) newType).getString("number");
            // The two code-generation types always use local data; a type other than the three
            // named here leaves the data source field as it is.
            if ("code_gen_kingscript".equals(type)
                    || "code_gen_java".equals(type)) {
                // Setting the value before disabling the field replaces any source chosen earlier,
                // for example the community default from loadEmptyField.
                this.getModel().setValue(PROP_DATA_SOURCE, "local");
                this.getView().setEnable(false, PROP_DATA_SOURCE);
            } else if ("knowledge_qa".equals(type)) {
                // 知识问答使用的知识库，支持选择数据源
                this.getView().setEnable(true, PROP_DATA_SOURCE);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Only the save operation is checked; cancelling the args stops the save when custom
        // chunking has blank separators.
        if (OP_SAVE.equals(opKey)) {
            Object strategy = this.getModel().getValue(PROP_CHUNK_STRATEGY);
            if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
                String separators = (String) this.getModel().getValue(PROP_SEPARATORS);
                if (StringUtils.isBlank(separators)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择分隔符。", "CorpusLibsFormPlugin_3", SYSTEM_TYPE));
                    args.setCancel(true);
                }
            } else if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
                // Automatic chunking replaces any custom values: size comes from the index method,
                // overlap becomes 0 and separators the default string. For example, the first
                // listed method saves size 650 with overlap 0, and an index method not listed
                // saves size 0.
                int defaultChunkSize = 0;
                String indexMethod = (String) this.getModel().getValue(PROP_INDEX);
                switch (indexMethod) {
                case "KINGDEE_EMBEDDING":
                    defaultChunkSize = 650;
                    break;
                case "BAIDU_EMBEDDING_V1":
                    defaultChunkSize = 350;
                    break;
                case "AZURE_EMBEDDING_ADA_002":
                    defaultChunkSize = 1400;
                    break;
                default:
                    break;
                }
                this.getModel().setValue(PROP_CHUNK_SIZE, defaultChunkSize);
                this.getModel().setValue(PROP_CHUNK_OVERLAP, 0);
                this.getModel().setValue(PROP_SEPARATORS, CHUNK_DEFAULT_SEPARATORS);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if (TAB_BASE_INFO.equals(tabKey)) {
            this.getView().setVisible(true, BTN_CANCEL, BTN_NEXT_STEP);
            this.getView().setVisible(false, BTN_OK, BTN_LAST_STEP);
        } else if (TAB_DATA_SOURCE.equals(tabKey)) {
            this.getView().setVisible(true, BTN_LAST_STEP, BTN_NEXT_STEP);
            this.getView().setVisible(false, BTN_CANCEL, BTN_OK);
        } else if (TAB_STRATEGY.equals(tabKey)) {
            this.getView().setVisible(true, BTN_LAST_STEP, BTN_OK);
            this.getView().setVisible(false, BTN_NEXT_STEP, BTN_CANCEL);

            // Prefers the flag cached in afterBindData and queries only when the cache holds
            // nothing.
            boolean hasKnl = false;
            String hasKnlStr = this.getPageCache().get(CACHE_HAS_KNL);
            if (StringUtils.isBlank(hasKnlStr)) {
                hasKnl = hasKnowledge();
            } else {
                hasKnl = Boolean.parseBoolean(hasKnlStr);
            }

            // loadStrategyConf returns at once when cards already exist, so selecting this tab
            // again does not add duplicate cards.
            this.loadStrategyConf(hasKnl);
        }
    }

    // 单据状态
    private void setBillStatus() {
        // Acts only when the model has a status field and the view is a bill view. A form opened
        // for viewing is set to view mode whatever the field holds, and a status value other than
        // A, B or C leaves the bill status untouched.
        IDataEntityProperty property = getModel().getProperty("status");
        if (property != null && getView() instanceof IBillView) {
            if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
                ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
                return;
            }
            Object value = getModel().getValue("status");
            if ("A".equals(value)) {
                // 判断是否从数据库加载出来的数据，单据状态要置为编辑态
                boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                if (bFromDb) {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                } else {
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
                }
            } else if ("B".equals(value)) {
                // 提交态
                ((IBillView) getView()).setBillStatus(BillOperationStatus.SUBMIT);
            } else if ("C".equals(value)) {
                // 已审核
                ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
            }
        }
    }

    /**
     * Moves one tab forward or back from the current tab with no wrap-around: previous on base
     * info and next on strategy do nothing.
     */
    private void switchTab(String operation) {
        Tab tabControl = this.getControl(CONTROL_STEP_TAB);
        String currentTab = tabControl.getCurrentTab();
        switch (currentTab) {
        case TAB_BASE_INFO:
            if (BTN_NEXT_STEP.equals(operation)) {
                tabControl.activeTab(TAB_DATA_SOURCE);
            }
            break;
        case TAB_DATA_SOURCE:
            if (BTN_LAST_STEP.equals(operation)) {
                tabControl.activeTab(TAB_BASE_INFO);
                break;
            }
            if (BTN_NEXT_STEP.equals(operation)) {
                tabControl.activeTab(TAB_STRATEGY);
            }
            break;
        case TAB_STRATEGY:
            if (BTN_LAST_STEP.equals(operation)) {
                tabControl.activeTab(TAB_DATA_SOURCE);
            }
            break;
        }
    }

    /**
     * 加载分块策略
     */
    private void loadStrategyConf(boolean hasKnowledge) {
        // Builds the cards only while the entry is empty; existing rows are kept as they are.
        // Editable libraries get both cards, with the current strategy's card selected (strategy
        // custom selects row 1). Otherwise one card describes the saved strategy, so only that
        // strategy can be picked.
        DynamicObjectCollection chunkStrategyEntry = this.getModel().getEntryEntity(ENTRY_CHUNK_STRATEGY);
        if (!chunkStrategyEntry.isEmpty()) {
            return;
        }

        String strategy = (String) this.getModel().getValue(PROP_CHUNK_STRATEGY);
        String autoCardName = ResManager.loadKDString("自动分块", "CorpusLibsFormPlugin_0", SYSTEM_TYPE);
        String customCardName = ResManager.loadKDString("自定义分块", "CorpusLibsFormPlugin_1", SYSTEM_TYPE);
        String autoCardImg = IFrameUtil.buildImageUrl(IMAGE_URL_AUTO_CHUNK, true);
        String customCardImg = IFrameUtil.buildImageUrl(IMAGE_URL_CUSTOM_CHUNK, true);
        CardEntry chunkStrategyCard = this.getControl(ENTRY_CHUNK_STRATEGY);
        // The bill status is read from the show parameter, so this cast depends on the form being
        // shown with a BillShowParameter.
        BillOperationStatus billStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // 无知识且非审核态时显示两种策略，否则只显示当前策略
        if (!hasKnowledge && !BillOperationStatus.AUDIT.equals(billStatus)) {
            // Row 0 always holds automatic and row 1 custom, which the row selection below relies
            // on.
            this.getModel().batchCreateNewEntryRow(ENTRY_CHUNK_STRATEGY, 2);
            this.getModel().setValue(PROP_STRATEGY_TITLE, autoCardName, 0);
            this.getModel().setValue(PROP_STRATEGY_TITLE, customCardName, 1);
            this.getModel().setValue(PROP_STRATEGY_IMAGE, autoCardImg, 0);
            this.getModel().setValue(PROP_STRATEGY_IMAGE, customCardImg, 1);
            this.getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_AUTO, 0);
            this.getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_CUSTOM, 1);
            // 设置激活行
            if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
                chunkStrategyCard.selectRows(0);
            } else if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
                chunkStrategyCard.selectRows(1);
            }
        } else {
            // If the strategy is neither value, this single row is created without a title, image
            // or value.
            this.getModel().createNewEntryRow(ENTRY_CHUNK_STRATEGY);
            if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
                this.getModel().setValue(PROP_STRATEGY_TITLE, autoCardName, 0);
                this.getModel().setValue(PROP_STRATEGY_IMAGE, autoCardImg, 0);
                this.getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_AUTO, 0);
            } else if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
                this.getModel().setValue(PROP_STRATEGY_TITLE, customCardName, 0);
                this.getModel().setValue(PROP_STRATEGY_IMAGE, customCardImg, 0);
                this.getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_CUSTOM, 0);
            }
            // 设置激活行
            chunkStrategyCard.selectRows(0);
        }
    }

    /**
     * 录入知识库，几个重要字段不允许修改
     */
    private void setLock() {
        // Libraries being created are never locked, even when knowledge already exists for their
        // number.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            return;
        }
        this.getView().setEnable(false, lockFields);
    }

    /**
     * 几个字段加载默认值
     */
    private void loadEmptyField() {
        // Fills only empty fields, so saved values are kept; the defaults are data source
        // community, update strategy week and chunk strategy custom.
        String dataSource = (String) this.getModel().getValue(PROP_DATA_SOURCE);
        if (StringUtils.isEmpty(dataSource)) {
            this.getModel().setValue(PROP_DATA_SOURCE, "community");
        }
        String updateStrategy = (String) this.getModel().getValue(PROP_UPDATE_STRATEGY);
        if (StringUtils.isEmpty(updateStrategy)) {
            this.getModel().setValue(PROP_UPDATE_STRATEGY, "week");
        }
        String chunkStrategy = (String) this.getModel().getValue(PROP_CHUNK_STRATEGY);
        if (StringUtils.isEmpty(chunkStrategy)) {
            this.getModel().setValue(PROP_CHUNK_STRATEGY, CHUNK_STRATEGY_CUSTOM);
        }
    }

    /**
     * 判断分类下是否存在知识
     */
    private boolean hasKnowledge() {
        // Counts knowledge rows whose group has ftype equal to this library's number, through the
        // sys route; a number with no groups gives 0 and therefore false.
        String number = (String) this.getModel().getValue(PROP_NUMBER);
        String sql = "select count(1)  from t_knl_corpus where fgroupid in (select fid from t_knl_group where ftype = ?)";
        Long count = DB.query(DBRoute.of("sys"), sql, new Object[] { number }, new ResultSetHandler<Long>() {
            // 在 handle 方法中对返回的 ResultSet 做自定义处理
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // A count(1) query without grouping returns one row; the 0 fallback covers only an
                // empty result set.
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            }
        });
        return count > 0;
    }

}
