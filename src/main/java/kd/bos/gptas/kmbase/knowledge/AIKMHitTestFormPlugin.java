/*
 * Runs a retrieval hit test: when the form opens it fills a rerank-model dropdown from an AI
 * service and preloads the test scope named by the "source" custom parameter, either knowledge
 * records ("km") or one entity object ("entity"). Clicking "hittest" validates the input, then
 * retrieves vector results through a remote service (km) or a VectorService built from the
 * entity's split config (entity). fillCardEntry writes those results as rows of "entryentity".
 * "btn_filter" narrows the rows already shown without querying again. Each method reads "source"
 * afresh, and it decides which fields are visible and which retrieval path runs.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AIKMHitTestFormPlugin extends AbstractFormPlugin {
    private static final Logger log = LoggerFactory.getLogger(AIKMHitTestFormPlugin.class);

    /**
     * Resource project id passed to ResManager for every localized tip message in this class.
     */
    private static final String SYSTEM_TYPE = "ai-km";

    @Override
    public void registerListener(EventObject e) {
        // Only these two button keys are routed to click; any other control's clicks never reach
        // it.
        this.addClickListeners("hittest", "btn_filter");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null list means the service call failed, and the combo is then left untouched. Each
        // map's "number" becomes both value and id of a combo item, and its "name" becomes the
        // caption. The first entry is preselected, so an empty list clears the items without
        // setting a value.
        List<Map<String, Object>> rerankList = getRerankListFromAI();
        if (rerankList != null) {
            ComboEdit rerankCombo = (ComboEdit) this.getControl("rerankmodel");
            List<ComboItem> comboItems = new ArrayList<>(rerankList.size());
            for (Map<String, Object> rerankModel : rerankList) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue((String) rerankModel.get("number"));
                comboItem.setId((String) rerankModel.get("number"));
                comboItem.setCaption(new LocaleString((String) rerankModel.get("name")));
                comboItems.add(comboItem);
            }
            rerankCombo.setComboItems(comboItems);
            if (!rerankList.isEmpty()) {
                this.getModel().setValue("rerankmodel", rerankList.get(0).get("number"));
            }
        }

        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        // km scope: the entity selector is hidden, and the passed id list is loaded as
        // aikm_knl_manager records into the multi-basedata field "knowledges". A non-List
        // parameter leaves the scope empty, and validate then rejects the test.
        if ("km".equals(source)) {
            this.getView().setVisible(false, new String[]{"entityids"});
            Object ids = this.getView().getFormShowParameter().getCustomParam("knowledgeids");
            if (ids instanceof List) {
                Map<Object, DynamicObject> dynamicObjects = BusinessDataReader
                        .loadFromCache(((List<?>)ids).toArray(), EntityMetadataCache.getDataEntityType("aikm_knl_manager"));
                this.getModel().setValue("knowledges", dynamicObjects);
            }
        } else if ("entity".equals(source)) {
            // entity scope: rerank is switched off here, so validate skips the rerank-model check,
            // and the entity branch of retrieve never uses rerank. findFirst().get() throws if the
            // cache returns no bos_entityobject for the id.
            this.getView().setVisible(false, new String[]{"knowledges"});
            this.getModel().setValue("rerank", Boolean.valueOf(false));
            Object entityId = this.getView().getFormShowParameter().getCustomParam("entityid");
            if (entityId instanceof String) {
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataReader
                        .loadFromCache(new Object[]{entityId}, EntityMetadataCache.getDataEntityType("bos_entityobject"));
                this.getModel().setValue("entityids", dynamicObjectMap.values().stream().findFirst().get());
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        // The entity branch of retrieve uses only the question and recall count, so the rerank and
        // strategy controls are hidden for it.
        if ("entity".equals(source)) {
            this.getView().setVisible(false, new String[]{"rerank", "rerankmodel", "retrievalstrategy"});
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Non-Button sources and unmatched keys fall through with no effect. The question is read
        // only after validate has confirmed it is not blank.
        if (source instanceof kd.bos.form.control.Button) {
            String key = ((kd.bos.form.control.Button) source).getKey();
            switch (key) {
                case "hittest":
                    if (!validate()) {
                        return;
                    }

                    String retrieveQues = (String) this.getModel().getValue("retrievalques");
                    this.retrieve(retrieveQues);
                    break;
                    case "btn_filter":
                        filter();
                    break;
            }
        }
    }

    /**
     * Any exception from the proxy is swallowed and turned into null, so a failing AI service
     * never blocks the form from opening.
     */
    private List<Map<String, Object>> getRerankListFromAI() {
        List<Map<String, Object>> rerankList = null;
        try {
            rerankList = (List<Map<String, Object>>) AIServiceProxy.invokeAICCServiceMethod("AiccService", "getRerankList", new Object[]{});
        } catch (Exception ex) {
            return null;
        }

        return rerankList;
    }

    /**
     * Checks run in order and stop at the first failure, showing one tip: a blank question, then
     * an empty scope for the current source, then a blank rerank model when rerank is checked. For
     * any other source only the question and rerank checks apply.
     */
    private boolean validate() {
        String retrieveQues = (String) this.getModel().getValue("retrievalques");
        if (StringUtils.isBlank(retrieveQues)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入检索问题。", "AIKMHitTestFormPlugin_1", SYSTEM_TYPE, new Object[0]));
            return false;
        } else {
            Object source = this.getView().getFormShowParameter().getCustomParam("source");
            if ("km".equals(source)) {
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("knowledges");
                if (dynamicObjects.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择测试范围。", "AIKMHitTestFormPlugin_2", SYSTEM_TYPE, new Object[0]));
                    return false;
                }
            } else if ("entity".equals(source)) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("entityids");
                if (dynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择测试范围。", "AIKMHitTestFormPlugin_2", SYSTEM_TYPE, new Object[0]));
                    return false;
                }
            }

            boolean enableRerank = (boolean) this.getModel().getValue("rerank");
            if (enableRerank) {
                String rerankModel = (String) this.getModel().getValue("rerankmodel");
                if (StringUtils.isBlank(rerankModel)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择重排模型。", "AIKMHitTestFormPlugin_3", SYSTEM_TYPE, new Object[0]));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * recallcount is truncated from BigDecimal to int, so 10.9 becomes 10. No threshold is passed
     * to the entity search; fillCardEntry applies it afterwards.
     */
    private void retrieve(String retrieveText) {
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        int recallCount = ((BigDecimal) this.getModel().getValue("recallcount")).intValue();
        List<VectorResult> vectorResult;

        try {
            if ("km".equals(source)) {
                // Each multi-basedata row wraps the selected record under "fbasedataid", and its
                // "id" is collected. The argument array is positional and must match the order
                // AIKMService.retrieval expects.
                MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("knowledges");
                List<Long> knowledgeIds = new ArrayList<>();

                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long id = (Long) ((DynamicObject) dynamicObject.get("fbasedataid")).get("id");
                    knowledgeIds.add(id);
                }

                String retrievalStrategy = (String) this.getModel().getValue("retrievalstrategy");
                float threshold = ((BigDecimal) this.getModel().getValue("threshold")).floatValue();
                Boolean rerank = (Boolean) this.getModel().getValue("rerank");
                Object rerankModel = this.getModel().getValue("rerankmodel");
                vectorResult = (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AIKMService", "retrieval",
                        new Object[]{retrieveText, knowledgeIds, retrievalStrategy, recallCount, threshold, rerank, (String) rerankModel});
            } else {
                if (!"entity".equals(source)) {
                    return;
                }

                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("entityids");
                String entityNumber = dynamicObject.getString("number");
                // The entity number selects the split config, whose embedding model builds the
                // VectorService. The search is then scoped to that single entity number.
                SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
                VectorService vectorService = VectorService.create(splitConfig.getEmbeddingModel());
                List<String> entityIds = new ArrayList<>();
                entityIds.add(entityNumber);
                vectorResult = vectorService.search(entityIds, retrieveText, recallCount);
            }
        } catch (Exception ex) {
            // On any failure the error is logged and shown, and existing rows are cleared so
            // results from an earlier run do not remain on screen. fillCardEntry is not called.
            log.error("retrieve error", ex);
            this.getView().showMessage(ex.getMessage());
            this.getModel().deleteEntryData("entryentity");
            return;
        }

        this.fillCardEntry(vectorResult);
    }

    public void fillCardEntry(List<VectorResult> result) {
        // Rows are always cleared first, so the table reflects only this result, even when it
        // turns out empty.
        this.getModel().deleteEntryData("entryentity");
        int row = 0;
        Object source = this.getView().getFormShowParameter().getCustomParam("source");

        float threshold = ((BigDecimal) this.getModel().getValue("threshold")).floatValue();
        log.info("fillCardEntry result before filter and sort {}", SerializationUtils.toJsonString(result));
        // A threshold of 0 skips both filtering and sorting, so rows then keep the order the
        // service returned. A nonzero threshold filters and also sorts by similarity (1 - score
        // for L2), highest first.
        if (threshold != 0.0F) {
            // L2 scores are distances and are turned into similarity as 1 - score before the
            // comparison. For example, with a threshold of 0.6 an L2 score of 0.3 gives 0.7 and is
            // kept, while a COSINE score of 0.5 is dropped. Results of any other type always pass.
            result = result.stream().filter(vectorResult -> {
                String similarityType = vectorResult.getSimilarityType();
                if ("L2".equals(similarityType)) {
                    return 1.0F - vectorResult.getScore() >= threshold;
                } else if ("COSINE".equals(similarityType)) {
                    return vectorResult.getScore() >= threshold;
                } else {
                    return true;
                }
            }).sorted(Comparator.comparing((VectorResult r) -> "L2".equals(r.getSimilarityType()) ? -r.getScore() : r.getScore()).reversed()).collect(Collectors.toList());
        }

        // An empty result, whether returned by the service or left after filtering, shows a tip
        // and leaves the table with no rows.
        if (result.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("检索结果为空。", "AIKMHitTestFormPlugin_4", SYSTEM_TYPE, new Object[0]));
            return;
        }

        // Exactly one row is created per result and filled by the index row, which advances once
        // for each result.
        this.getModel().batchCreateNewEntryRow("entryentity", result.size());

        for (VectorResult vectorResult : result) {
            Chunk chunk = vectorResult.getChunk();
            String similarityType = vectorResult.getSimilarityType();
            this.getModel().setValue("knlname", chunk.getKnowledgeName(), row);
            this.getModel().setValue("segseq", chunk.getChunkSeq(), row);
            float actualScore;
            // The score shown uses the same mapping as the filter. For example, L2 0.25 displays
            // as 0.75, and unknown similarity types display 0.
            if ("L2".equals(similarityType)) {
                actualScore = 1.0F - vectorResult.getScore();
            } else if ("COSINE".equals(similarityType)) {
                actualScore = vectorResult.getScore();
            } else {
                actualScore = 0.0F;
            }

            this.getModel().setValue("matchscore", actualScore, row);
            String content = chunk.getExtendContent();
            // Extended content is preferred when it is not blank. Otherwise the chunk's own
            // content is shown.
            this.getModel().setValue("content", StringUtils.isNotBlank(content) ? content : chunk.getContent(), row);
            String entityNumber = chunk.getEntityId();
            // The chunk's entity id is looked up as a bos_entityobject key. belongknl is filled
            // only when exactly one object is found, and otherwise it stays empty.
            Map<Object, DynamicObject> dynamicObjMap = BusinessDataReader.loadFromCache(new Object[]{entityNumber}, EntityMetadataCache.getDataEntityType("bos_entityobject"));
            if (dynamicObjMap.size() == 1) {
                DynamicObject dynamicObj = dynamicObjMap.values().stream().findFirst().get();
                if ("km".equals(source)) {
                    String entityId = dynamicObj.getString("dentityid");
                    // km: the owning knowledge record is the first aikm_knl_manager whose
                    // kmentityid or kmqaentityid equals the object's dentityid.
                    Map<Object, DynamicObject> knowledgeMap = BusinessDataReader.loadFromCache("aikm_knl_manager",
                            new QFilter[]{(new QFilter("kmentityid", "=", entityId)).or(new QFilter("kmqaentityid", "=", entityId))});
                    DynamicObject belongKnl = knowledgeMap.values().stream().findFirst().orElse(null);
                    if (belongKnl != null) {
                        this.getModel().setValue("belongknl", ((ILocaleString) belongKnl.get("name")).getLocaleValue(), row);
                    }
                } else if ("entity".equals(source)) {
                    // entity: the owner shown is the name of the entity object itself.
                    this.getModel().setValue("belongknl", ((ILocaleString) dynamicObj.get("name")).getLocaleValue(), row);
                }
            }
            ++row;
        }

        // The rows are set through the model, so the view is refreshed once after all of them are
        // written.
        this.getView().updateView("entryentity");
    }

    private void filter() {
        // Filters only the rows already in entryentity, by content LIKE the search text and
        // matchscore at or above minscore. The field key "serachcontent" is read as it stands.
        float minScore = ((BigDecimal) this.getModel().getValue("minscore")).floatValue();
        String searchContent = (String)this.getModel().getValue("serachcontent");
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>(3);
        filterItems.add(new EntryFilterItemInfo("content",searchContent, CompareTypeEnum.LIKE.getId()));
        filterItems.add(new EntryFilterItemInfo("matchscore",minScore,CompareTypeEnum.GREATEROREQUAL.getId()));
        entryQueryParam.setFilterItems(filterItems);
        this.getModel().filterEntry("entryentity",entryQueryParam);
        this.getView().updateView("entryentity");
    }
}
