/*
 * Drives the edit form for a knowledge-base configuration record. It fills the index-method combo
 * from the embedding models that the AI service reports as instances, prefills chunk defaults from
 * the chosen knowledge entity, and keeps chunk size, rerank choice and the question cap consistent
 * as fields change. Toggling rerank fetches the rerank models and stores them as JSON in the page
 * cache, so that a later reranknumber change can look up that model's llmType. A save is cancelled
 * when required fields, the dimension limit, the one-config-per-entity rule or the question cap
 * fail; after a successful save the parent receives the entity id. A click on the confirm button
 * first checks OCR availability unless OCR is disabled.
 */
package kd.bos.gptas.kmbase.kmconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.gptas.kmbase.service.OCRService;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class KMConfigEditPlugin extends AbstractFormPlugin {

    private static final String BOS_GPTAS_KM = "bos-gptas-km";
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";
    /**
     * Application id whose "indexspan" parameter sets the chunk span used to derive and cap maxq.
     */
    private static final String APPID_GAI = "3ACHGCGWU9MJ";

    /**
     * Key of the confirm button; it is registered for clicks so beforeClick can run the OCR check
     * before the click proceeds.
     */
    private static final String  BTN_SAVE = "btnok";
    private static final String FIELD_ENABLE_OCR = "enableocr";

    private static final Log log = LogFactory.getLog(KMConfigEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit kmformid = this.getControl("kmformid");
        // The base-data picker for kmformid is opened with modeltype KMModel and hides entries
        // whose business app number is "tpl".
        kmformid.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParam("modeltype","KMModel");
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("bizappid.number","!=","tpl"));
            evt.setCustomQFilters(qFilters);
        });
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A null list means the service gave no instances, and the combo then keeps its designed
        // items; an empty list would clear them instead.
        List<ComboItem> embedingList = getEmbedingList();

        if (embedingList != null) {
            ComboEdit findexmethod = this.getControl("indexmethod");
            findexmethod.setComboItems(embedingList);
        }
    }

    /**
     * 从缓存中获取重排序配置
     *
     * @return 重排序配置
     */
    private List<Map<String,Object>> getRerankList(){
        // Reads the JSON that the enablererank handler cached. Before any toggle the cache is
        // blank, so this returns an empty list and no rerank number can be matched.
        IPageCache pageCache = getPageCache();
        String rerankListJson = pageCache.get("rerank_list");
        if (StringUtils.isNotBlank(rerankListJson)) {
            return (List<Map<String, Object>>) SerializationUtils.fromJsonString(rerankListJson, List.class);
        }
        return Collections.emptyList();
    }
    /**
     * Any exception from the service call is logged and turned into null; the enablererank handler
     * replaces null with an empty list.
     */
    private List<Map<String, Object>> getRerankListFromAI() {
        try {
            return (List<Map<String, Object>>) AIServiceProxy.invokeAICCServiceMethod("AiccService", "getRerankList");
        } catch (Exception e) {
            log.error(e);
            return null;
        }


    }

    private List<ComboItem> getEmbedingList() {
        EmbeddingModel[] values = EmbeddingModel.values();

        // Each returned row carries "service.number" and "service.name"; these are collected into
        // a number-to-name map.
        List<Map<String,Object>> list =  (List<Map<String,Object>>) AIServiceProxy.invokeAICCServiceMethod("AiccService","queryInstance",new Object[]{null,null,null});
        Map<String,String> mapService = new HashMap<>(16);
        if( list!=null && !list.isEmpty()){
            for (Map<String, Object> map : list) {
               String serviceNumber = (String) map.get("service.number");
               mapService.put(serviceNumber,(String) map.get("service.name"));
            }
            List<ComboItem> comboItemList = new ArrayList<>(16);
            // Walks the enum in its declared order and keeps only constants whose name is an
            // instance's service number. The value is the enum name, so the indexmethod handler
            // can pass it to Enum.valueOf, and the caption is the service name. For example,
            // instances for two numbers of which only one is an enum name give a single item.
            for (EmbeddingModel embeddingModel : values) {
                String serviceName = mapService.get(embeddingModel.name());
                if(serviceName!=null ) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(embeddingModel.name());
                    comboItem.setCaption(new LocaleString(serviceName));
                    comboItemList.add(comboItem);
                }
            }

            return comboItemList;
        }


        // Reached only when the service returned null or no rows; an empty list is returned
        // instead when rows exist but none match.
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // When the caller passes entityNumber, kmformid is fixed to it and locked. If that entity
        // already has any row with status "C", indexmethod is also locked so the embedding model
        // cannot change under existing data.
        Object entityNumber = fsp.getCustomParam("entityNumber");
        Boolean lockdesc = (Boolean) fsp.getCustomParam("lockdesc");
        if(Boolean.TRUE.equals(lockdesc)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"description"});
        }
        if(null != entityNumber && !StringUtils.isBlank(entityNumber.toString())){
            this.getView().setEnable(Boolean.FALSE,new String[]{"kmformid"});
            this.getModel().setValue("kmformid",entityNumber);
            DynamicObject data =  QueryServiceHelper.queryOne(entityNumber.toString(),"id",new QFilter[]{new QFilter("status", "=","C")});
            if (data != null) {
                this.getView().setEnable(Boolean.FALSE,new String[]{"indexmethod"});
            }
        }else {
            this.getView().setEnable(Boolean.TRUE,new String[]{"kmformid"});
        }
        // Applies the maxq enable state for the loaded record, because no enableindex change event
        // fires on bind.
        toggleMaxQEnable();
    }

    private void toggleRerankEnable(List<Map<String, Object>> rerankList) {
        // Unboxes the checkbox value; the reranknumber field becomes editable only when rerank is
        // on.
        boolean value = (boolean) this.getModel().getValue("enablererank");
        this.getView().setEnable(value,new String[]{"reranknumber"});
         if (value){
            // Each rerank entry's "number" becomes both the value and the id of its combo item,
            // with "name" as the caption.
            List<ComboItem> comboItems = new ArrayList<>(rerankList.size());
             for (Map<String, Object> rerank : rerankList) {
                 ComboItem comboItem = new ComboItem();
                 comboItem.setValue((String) rerank.get("number"));
                 comboItem.setId((String) rerank.get("number"));
                 comboItem.setCaption(new LocaleString((String) rerank.get("name")));
                 comboItems.add(comboItem);
             }
           ComboEdit comboEdit = (ComboEdit) this.getView().getControl("reranknumber");
           comboEdit.setComboItems(comboItems);
         }else {
             // Turning rerank off clears both the chosen model and its llm type, so no stale
             // pairing is saved.
             this.getModel().setValue("reranknumber","");
             this.getModel().setValue("rerankllmtype","");
         }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // kmformid
        if("kmformid".equals(e.getProperty().getName())){
            // 新增状态下才需要设置
            if (this.getView().getFormShowParameter().getStatus()  != OperationStatus.ADDNEW) {
                return;
            }
            DynamicObject kmformid = (DynamicObject) this.getModel().getValue("kmformid");
            if(kmformid != null) {
                this.getModel().setValue("number",kmformid.getString("number"));
                this.getModel().setValue("name",kmformid.getString("name"));
                this.getModel().setItemValueByNumber("type", "knowledge_qa");
                // 设置默认值，根据kmformid实体号，找到对应的KMEntityType
                KMEntityType entityType = (KMEntityType) EntityMetadataCache.getDataEntityType(kmformid.getString("number"));
                this.getModel().setValue("chunksize",entityType.getChunkLength());
                this.getModel().setValue("chunkoverlap",entityType.getOverLap());
                this.getModel().setValue("separators",entityType.getSeparator());
            }
        }else if ("indexmethod".equals(e.getProperty().getName())) {
            Integer chunksize = (Integer) this.getModel().getValue("chunksize");
            String indexMethod = (String) this.getModel().getValue("indexmethod");
            if (StringUtils.isNotBlank(indexMethod)) {
                // Clamps chunk size to the model dimension: with a dimension of 512 and chunksize
                // 1000, chunksize becomes 512. This in turn fires the chunksize handler, which
                // recomputes maxq.
                EmbeddingModel embeddingModel = Enum.valueOf(EmbeddingModel.class, indexMethod);
                int dimension = embeddingModel.getDimension();
                if (dimension < chunksize) {
                    // 分块长度不能超过向量模型的维度
                    this.getModel().setValue("chunksize",dimension);
                }
            }

        }else if ("enablererank".equals(e.getProperty().getName())){
            // The rerank models are cached for the reranknumber handler; a failed service call
            // offers none.
            List<Map<String, Object>> rerankList = Optional.ofNullable(getRerankListFromAI()).orElse(Collections.emptyList());
            // Serialised so it survives between requests in the page cache, where getRerankList
            // reads it back.
            getPageCache().put("rerank_list", SerializationUtils.toJsonString(rerankList));
            toggleRerankEnable(rerankList);
        }else if ("reranknumber".equals(e.getProperty().getName())){
            // 根据 number 找到 llmtype
            List<Map<String, Object>> rerankList = getRerankList();
            Object value = this.getModel().getValue("reranknumber");
            // Takes the first cached entry whose number equals the selection; with no match,
            // rerankllmtype keeps its previous value.
            Optional<Map<String, Object>> optionalMap = rerankList.stream()
                    .filter(v -> value.equals(v.get("number")))
                    .findFirst();
            if(optionalMap.isPresent()){
                Map<String, Object> objectMap = optionalMap.get();
                this.getModel().setValue("rerankllmtype",objectMap.get("llmType"));
            }
        }else if (e.getProperty().getName().equals("enableindex")) {
            toggleMaxQEnable();
        }else if (e.getProperty().getName().equals("chunksize") ) {
            // maxq is derived only while indexing is enabled; otherwise changing the chunk size
            // leaves it untouched.
            if (this.getModel().getValue("enableindex") == Boolean.TRUE) {
                // 参数未配置时返回空字符串
                Object spanParam = getAppParamValue(APPID_GAI, "indexspan");
                Integer value = spanParam instanceof Integer ? (Integer) spanParam : null;
                // An unset parameter comes back as "" and a non-Integer, so the span falls back to
                // 100, as it does for 0, which also avoids dividing by zero.
                if( value==null ||value==0 ) value=100;
                Integer chunksize = (Integer) this.getModel().getValue("chunksize");
                if( chunksize == null ) chunksize = 0;
                // maxq is the chunk size divided by the span, rounded up: chunksize 250 with span
                // 100 gives 3, and a null chunksize gives 0.
                this.getModel().setValue("maxq", Math.ceil(1.0 * chunksize / value));

            }
        }
    }

    /**
     * Loads the parameters of the given app for the current organisation with view type "15". A
     * blank value is normalised to "", which callers treat as "not configured".
     */
    private static Object getAppParamValue(String bizAppId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(bizAppId);
        appParam.setOrgId(RequestContext.get().getOrgId());
        appParam.setViewType("15");
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object paramValue = params.get(key);
        if (StringUtils.isBlank(paramValue)) {
            return "";
        } else {
            return paramValue;
        }
    }

    /**
     * Keeps maxq editable exactly when enableindex is set; both bind and the enableindex change go
     * through here.
     */
    private void toggleMaxQEnable() {
        Boolean enableindex = (Boolean) this.getModel().getValue("enableindex");
        this.getView().setEnable(enableindex, "maxq");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存前先判断这个应用是不是已经配过了
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate)args.getSource();
        // All checks apply only to the save operation; other operations pass straight through.
        if("save".equals(operation.getOperateKey())){
            Object id = null;
            // The primary key is taken only when editing, so a new record has a null id and never
            // matches an existing row in the duplicate check.
            if (((BillView) this.getView()).getStatus() != OperationStatus.ADDNEW) {
                id = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
            }
            DynamicObject data = (DynamicObject) this.getModel().getValue("kmformid");
            if(null == data){
                this.getView().showTipNotification(ResManager.loadKDString("知识库编码不能为空。", "KMConfigEditPlugin_1", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }

            Boolean q = (Boolean) this.getModel().getValue("q");
            Boolean qa = (Boolean) this.getModel().getValue("qa");
            // At least one of the Q and QA vector scopes must be ticked for the save to go ahead.
            if(q.equals(Boolean.FALSE) && qa.equals(Boolean.FALSE)){
                this.getView().showTipNotification(ResManager.loadKDString("QA向量范围至少选择一个。", "KMConfigEditPlugin_2", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }

            // 判断 chunksize 是否超过向量模型的维度
            Integer chunksize = (Integer) this.getModel().getValue("chunksize");
            String indexMethod = (String) this.getModel().getValue("indexmethod");
            if (StringUtils.isNotBlank(indexMethod)) {
                EmbeddingModel embeddingModel = Enum.valueOf(EmbeddingModel.class, indexMethod);
                // Same limit as the indexmethod change handler: the model's dimension.
                int dimension = embeddingModel.getDimension();
                if (dimension < chunksize) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("分块长度不能超过向量模型的维度，请检查。维度:%s", "KMConfigEditPlugin_3", BOS_GPTAS_KM),dimension));
                    args.setCancel(true);
                    return;
                }
            }

            // 1，判断kmformid 在 bos_knl_kmconfig中是否已经存在
            // 2，拒绝重复保存
            Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache(ENTITY_KM_CONFIG, new QFilter[]{new QFilter("kmformid", "=", data.getString("id"))});
            if(!map.isEmpty()){
                DynamicObject row = map.values().iterator().next();
                // The ids are compared with equals, so the pk from the show parameter must have
                // the same type as the stored id to count as the same record.
                if(!row.get("id").equals(id)){
                    this.getView().showTipNotification(ResManager.loadKDString("知识库配置已经存在，请检查。", "KMConfigEditPlugin_0", BOS_GPTAS_KM));
                    args.setCancel(true);
                }
            }
            if (this.getModel().getValue("enableindex")==Boolean.TRUE){
                // maxq must lie between 1 and the value derived from the current chunk size. For
                // example, chunksize 250 and span 100 allow at most 3, so 4 is rejected.
                int maxQ = getMaxQ();
                BigDecimal currentQ = (BigDecimal) this.getModel().getValue("maxq");
                if (currentQ.intValue() > maxQ) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("关联问题上限不能超过%s，请检查。", "KMConfigEditPlugin_4", BOS_GPTAS_KM),maxQ));
                    args.setCancel(true);
                    return;
                }
                if(currentQ.intValue() ==0){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("关联问题上限不能为0，请检查。", "KMConfigEditPlugin_6", BOS_GPTAS_KM),maxQ));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
    /**
     * Uses the same span default and rounding as the chunksize handler, so a maxq computed there
     * always passes the upper bound here.
     */
    private int getMaxQ() {
        // 参数未配置时返回空字符串
        Object spanParam = getAppParamValue(APPID_GAI, "indexspan");
        Integer value = spanParam instanceof Integer ? (Integer) spanParam : null;
        if( value==null ||value==0 ) value=100;
        Integer chunksize = (Integer) this.getModel().getValue("chunksize");
        if( chunksize == null ) chunksize = 0;
        return (int) Math.ceil(1.0*chunksize/value);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult result = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if("save".equals(operateKey)){
            if(result.isSuccess()){
                // After a successful save the parent form receives the id of the bound knowledge
                // entity, not the id of the configuration record.
                DynamicObject kmEntity = getModel().getDataEntity().getDynamicObject("kmformid");
                this.getView().returnDataToParent(kmEntity.getString("id"));
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        Object source = evt.getSource();
        if(source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BTN_SAVE.equals(key)) {
                // Only the confirm button triggers the OCR check; other buttons pass through
                // unchanged.
                checkOCRServiceAvailable(evt);
            }
        }
    }


    /**
     * 检查OCR服务是否可用
     *
     * @param evt 按钮点击事件，服务不可用时取消
     */
    private void checkOCRServiceAvailable(BeforeClickEvent evt) {
        Object enableOcr = getModel().getValue(FIELD_ENABLE_OCR);
        // Only an explicit false skips the check; a null value still requires OCR to be available.
        if (Boolean.FALSE.equals(enableOcr)) {
            return;
        }
        OCRService instance = OCRService.create();
        boolean ocrAvailable = instance.checkOCRAvailable();
        if (ocrAvailable){
            return;
        }
        // Cancelling the click stops the confirm action, so the save never starts while OCR is
        // enabled but unavailable.
        evt.setCancel(true);
        this.getView().showTipNotification(ResManager.loadKDString("当前环境未配置视觉服务模型，请联系管理员。","KMConfigEditPlugin_7",BOS_GPTAS_KM));
    }
}
