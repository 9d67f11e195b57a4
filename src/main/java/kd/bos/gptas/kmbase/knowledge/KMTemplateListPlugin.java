/*
 * Runs a knowledge-template list page: it tracks the chosen use-organization in the page cache,
 * blocks new and import actions unless a non-root tree node is focused and a knowledge-base config
 * row exists, and opens the import, config, hit-test and progress forms. The use-org value is
 * written by filterContainerInit and filterContainerSearchClick and read back by beforeShowBill
 * and openImportKnowledgeForm, so it is only present once a filter event has run. closedCallBack
 * turns the JSON result of a finished import task into a success or error message, and it relabels
 * the config button after the config form closes.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.progress.KnlProgress;
import kd.bos.gptas.kmbase.progress.KnlProgressBuilder;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class KMTemplateListPlugin extends AbstractListPlugin {
    private static final String SYSTEM_TYPE = "bos-gptas-km";// 所属体系
    /**
     * Key of the organization filter column; its value is the org id that gets cached under
     * USEORG.
     */
    private static final String FILTER_COLUMN_USEORG_FIELD = "org.id";
    /**
     * Page-cache key for the chosen org id, also reused as the custom parameter name handed to
     * opened bill and import forms.
     */
    private static final String USEORG = "useOrg";
    /**
     * Close-callback action id whose return data carries a serialized import TaskInfo.
     */
    private static final String CALLBACK_TASK_IMPORT_KNL = "taskImportKnl";
    @Override
    public void registerListener(EventObject e) {
        // Registers the import and config toolbar items so their clicks reach beforeItemClick and
        // itemClick.
        this.addItemClickListeners("importknl","importqa","kmconfig");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // A non-blank first default value of the org column wins and is cached as is; otherwise
        // the column's default becomes the current user's org and that org is cached. With no such
        // column only the cache is set. Example: defaults [100] cache "100"; no defaults and user
        // org 7 set the column default and the cache to "7".
        FilterColumn filterColumn = args.getFilterColumn(FILTER_COLUMN_USEORG_FIELD);
        if (null != filterColumn) {
            List<Object> defaultValues = filterColumn.getDefaultValues();
            if (null != defaultValues && !defaultValues.isEmpty()) {
                Object defaultOrgId = defaultValues.get(0);
                if (StringUtils.isNotBlank(defaultOrgId)) {
                    this.getPageCache().put(USEORG, defaultOrgId.toString());
                    return;
                }
            }
            // No return here, so execution falls through and the cache gets the same org as the
            // new default.
            filterColumn.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
        }
        this.getPageCache().put(USEORG, String.valueOf(RequestContext.get().getOrgId()));
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // A cleared org filter falls back to the current user's org, so after a search the cache
        // never holds a blank value.
        Object filterValue = args.getFilterValue(FILTER_COLUMN_USEORG_FIELD);
        if (StringUtils.isNotBlank(filterValue)) {
            this.getPageCache().put(USEORG, filterValue.toString());
        } else {
            this.getPageCache().put(USEORG, String.valueOf(RequestContext.get().getOrgId()));
        }
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case "tblnew":
            case "importknl":
            case  "importqa":{
                TreeView treeView = this.getControl("treeview");
                if (null != treeView) {
                    Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                    // A focus node without a non-blank parentid is treated as a root (or no
                    // selection), and new or import is refused there.
                    if (null == focusNode || !focusNode.containsKey("parentid") || StringUtils.isBlank(focusNode.get("parentid").toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请选择一个非根节点。",
                                "KMTemplateListPlugin_3",
                                SYSTEM_TYPE, new Object[0]));
                        // Cancelling stops the click before itemClick, so no form is opened; if
                        // there is no tree control this node check is skipped entirely.
                        evt.setCancel(true);
                        return;
                    }
                }
                //打开导入知识界面之前，判断创建知识的流程是否已经初始化了
                String entityNumber =((ListShowParameter)getView().getFormShowParameter()).getBillFormId();
                boolean isKmInitialized = QueryServiceHelper.exists("bos_knl_kmconfig", new QFilter[]{new QFilter("kmformid.number", "=", entityNumber)});
                if (!isKmInitialized) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "当前知识库未初始化，请先执行“初始化知识库”。",
                            "KMTemplateListPlugin_4",
                            SYSTEM_TYPE, new Object[0]));
                    // After cancelling, the switch still breaks normally; no further checks
                    // follow.
                    evt.setCancel(true);
                }
                break;
            }
        }
        
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "importqa": {
                // true selects the question-and-answer import variant of the same form.
                this.openImportKnowledgeForm(true);
                break;
            }
            case "importknl": {
                this.openImportKnowledgeForm(false);
                break;
            }
            case "kmconfig": {
                this.openKMConfigForm();
                break;
            }
            case "btnprogressinquiry": {
                this.progressInquiry();
                break;
            }
            case "hittest":{
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("bos_km_hittest");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The bill form id here is read from the ListView rather than from the show
                // parameter; it is only passed when non-blank.
                String entityNumber =((ListView)this.getView()).getBillFormId();
                if(StringUtils.isNotBlank(entityNumber)) {
                 fsp.setCustomParam("entityid", entityNumber);
                }
                // Tells the hit-test page that it was opened from an entity list, alongside the
                // optional entityid.
                fsp.setCustomParam("source", "entity");
                this.getView().showForm(fsp);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        // Forwards the cached org to any bill opened from the list; a blank or missing cache value
        // leaves the bill without the useOrg parameter.
        String useOrg = this.getPageCache().get(USEORG);
        if (StringUtils.isNotBlank(useOrg)) {
            parameter.setCustomParam(USEORG, useOrg);
        }
    }

    private void progressInquiry() {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Reads the split config of this knowledge base and builds a vector service for its
        // embedding model before the progress check.
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(formShowParameter.getBillFormId());
        KnowledgeVectorService.create(splitConfig.getEmbeddingModel());

        KnlProgress knlProgress = new KnlProgress(formShowParameter.getBillFormId());
        // With no alive tasks for this form there is nothing to show, so the user gets a tip and
        // the list is refreshed to show the latest statuses.
        if (knlProgress.getAliveTaskInfo().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "暂无上传数据。",
                    "KMTemplateListPlugin_2",
                    SYSTEM_TYPE, new Object[0]));
            ((ListView)this.getView()).refresh();
            return;
        }

        // Only reached when at least one task is alive; the builder opens the progress page on
        // this view.
        KnlProgressBuilder builder = new KnlProgressBuilder();
        builder.showPage(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every data bind so the config button label reflects whether a config row exists.
        this.updateKMConfigButtonMetadata();
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the audit operation gets this list page's id, passed through the option variable
        // pageId.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (operationKey.equals("audit")) {
            OperateOption option = operate.getOption();
            option.setVariableValue("pageId", this.getView().getPageId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Both import operations end with a list refresh so new rows appear.
        if("importknl".equals(operateKey)||"importqa".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String callBackId = evt.getActionId();
        // The config form may have created the row, so the button label is recomputed.
        if ("kmconfig".equals(callBackId)) {
            this.updateKMConfigButtonMetadata();
        }else if(CALLBACK_TASK_IMPORT_KNL.equals(callBackId)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // Return data without taskinfo, an unfinished task or blank task data all return
                // early and skip the refresh at the end; return data that is not a Map goes
                // straight to the refresh.
                if(!returnDataMap.containsKey("taskinfo")) {
                    return;
                }
                String taskInfoStr = (String)returnDataMap.get("taskinfo");
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (!taskInfo.isTaskEnd()) {
                    return;
                }
                String data = taskInfo.getData();
                if(StringUtils.isBlank(data)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                // success is matched against the string "true", so only that value takes the
                // completion branch; missing lists and counts default to empty and zero.
                Object isSuccess = dataMap.get("success");
                List<String> errorInfos = (List<String>) dataMap.getOrDefault("errorInfos", new ArrayList<>(0));
                List<String> warnInfos = (List<String>) dataMap.getOrDefault("warnInfos", new ArrayList<>(0));
                int fileCount = (int)dataMap.getOrDefault("importFileCount", 0);
                int successCount = (int)dataMap.getOrDefault("successCount", 0);
                if("true".equals(isSuccess)) {
                    String title = ResManager.loadKDString("知识导入完成。", "KMTemplateListPlugin_5", SYSTEM_TYPE, new Object[0]);
                    // Completion with warnings uses a message box that lists each warning on its
                    // own line instead of a plain toast.
                    if(warnInfos.isEmpty()) {
                        this.getView().showSuccessNotification(title);
                    }else {
                        this.getView().showMessage(title, String.join("\n", warnInfos), MessageTypes.Default);
                    }
                }else {
                    // Failure title shows successes and failures, the latter derived as fileCount
                    // minus successCount; e.g. importFileCount 5 and successCount 3 give 3
                    // succeeded and 2 failed.
                    String titile = String.format(ResManager.loadKDString("知识导入成功%1$s条，失败%2$s条。", "KMTemplateListPlugin_6", SYSTEM_TYPE, new Object[0])
                            , successCount, fileCount - successCount);
                    // union merges both lists so each distinct message appears the larger number
                    // of times it occurs in either list.
                    this.getView().showMessage(titile, String.join("\n", CollectionUtils.union(errorInfos, warnInfos)), MessageTypes.Default);
                }
                
                
            }
            // Refresh runs for any taskImportKnl callback that did not return early above.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the import form modally, telling it which entity to import into and whether rows are
     * question-answer pairs; the caption is only overridden for the QA variant.
     */
    private void openImportKnowledgeForm(boolean isQAKnl) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("import_knowledge");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // Passed as the strings "true" or "false", not as a boolean.
        showParameter.setCustomParam("isQAKnl", isQAKnl ? "true" : "false");
        showParameter.setCustomParam("entityNumber", entityNumber);
        if(isQAKnl) {
            showParameter.setCaption(ResManager.loadKDString("导入问答对", "KMTemplateListPlugin_1", SYSTEM_TYPE, new Object[0]));
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        TreeView treeView = this.getControl("treeview");
        // Only entities with a group property get the focused tree node as groupId; a blank focus
        // node id leaves it unset.
        boolean isGroupKM = properties.containsKey("group");
        if (isGroupKM && null != treeView) {
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isNotBlank(focusNodeId)) {
                 showParameter.setCustomParam("groupId", focusNodeId);
            }
        }

        // Likewise the cached org is only passed when the entity has an org property and the cache
        // is not blank.
        boolean isOrgKM = properties.containsKey("org");
        String useOrg = this.getPageCache().get(USEORG);
        if (isOrgKM && StringUtils.isNotBlank(useOrg)) {
            showParameter.setCustomParam(USEORG, useOrg);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Opens the config bill for this knowledge base, editing the existing row found by number
     * equal to the form id or creating a new one when none is found.
     */
    private void openKMConfigForm() {
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        DynamicObject kmConfig = BusinessDataServiceHelper.loadSingleFromCache("bos_knl_kmconfig", new QFilter[]{new QFilter("number", "=", formId)});
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("bos_knl_kmconfig");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        if (null != kmConfig) {
            bsp.setPkId(kmConfig.getPkValue());
            bsp.setBillStatus(BillOperationStatus.EDIT);
            bsp.setStatus(OperationStatus.EDIT);
        } else {
            bsp.setBillStatus(BillOperationStatus.ADDNEW);
            bsp.setStatus(OperationStatus.ADDNEW);
        }
        bsp.setCustomParam("entityNumber", formId);
        // The kmconfig action id routes the close back to closedCallBack, which refreshes the
        // button label.
        bsp.setCloseCallBack(new CloseCallBack(this, "kmconfig"));
        this.getView().showForm(bsp);
    }

    /**
     * When a config row exists, the kmconfig button text is replaced for the zh_CN locale; with no
     * row the design-time label is left untouched.
     */
    private void updateKMConfigButtonMetadata() {
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        DynamicObject knlConfig = QueryServiceHelper.queryOne("bos_knl_kmconfig", "number", new QFilter[]{new QFilter("number", "=", formId)});
        if (null != knlConfig) {
            Map<String, Object> nameMap = new HashMap<>(1);
            nameMap.put("zh_CN", "知识库配置");
            Map<String, Object> metadataMap = new HashMap<>(1);
            metadataMap.put("text", nameMap);
            this.getView().updateControlMetadata("kmconfig", metadataMap);
        }
    }

}
