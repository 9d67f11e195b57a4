/*
 * Reads knowledge-base settings from bos_knl_kmconfig, matching the knowledge entity's number
 * through kmformid.number, and turns each row into a SplitConfig. The single reader and the batch
 * reader both throw a business exception when a requested entity has no row, telling the user to
 * initialise it. buildSplitConfig maps the columns, decides between vector and full-text search
 * from what the embedding model's store supports, and parses the file-type list.
 */
package kd.bos.gptas.kmbase.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 知识库配置文件读取
 *
 */
public class KMConfigReader {

    private static final Log logger = LogFactory.getLog(KMConfigReader.class);
    private static final String BOS_GPTAS_KM = "bos-gptas-km";

    /**
     * 读取知识库切分配置
     *
     * @param entityNumber 知识实体编码
     * @return 返回处理好的切分配置
     */
    public static SplitConfig getSplitConfig(String entityNumber) {
        DynamicObject row = getKmConfig(entityNumber);
        return buildSplitConfig(row);
    }

    /**
     * 批量获取知识库配置文件
     *
     * @return 返回处理好的切分配置
     */
    public static List<SplitConfig> getBatchSplitConfig(List<String> entityNumbers) {
        Collection<DynamicObject> rows = getBatchKmConfig(entityNumbers);
        // The list size comes from the request, but the order follows the loaded map's values
        // rather than entityNumbers, so callers should match configs by getFormId.
        List<SplitConfig> configs = new ArrayList<>(entityNumbers.size());
        for (DynamicObject row : rows) {
            configs.add(buildSplitConfig(row));
        }
        return configs;
    }

    private static Collection<DynamicObject> getBatchKmConfig(List<String> entityNumbers) {
        QFilter qFilter = new QFilter("kmformid.number", "in", entityNumbers);
        QFilter[] qFilterList = new QFilter[]{qFilter};
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        // All missing entities are gathered first, so a single exception names them together.
        String number = getUninitializedNumbers(entityNumbers, corpusLibs);
        // 存在未初始化的知识库则报错
        if (StringUtils.isNotBlank(number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("知识库%s未初始化，请在列表中执行“初始化数据库”。", "KMConfigReader_1", BOS_GPTAS_KM, new Object[0]), number));
        }
        return corpusLibs.values();
    }

    private static String getUninitializedNumbers(List<String> entityNumbers, Map<Object, DynamicObject> corpusLibs) {
        String number = "";
        // Collects the entity numbers that do have a row. For a request of a, b and c with a row
        // only for a, the loop below returns the string b,c; an empty string means every entity is
        // present.
        List<String> initializedNumbers = corpusLibs.values().stream().map(dynamicObject -> dynamicObject.getString("kmformid.number")).collect(Collectors.toList());
        for (String entityNumber : entityNumbers) {
            if (!initializedNumbers.contains(entityNumber)) {
                number = number.isEmpty() ? entityNumber : String.join(",", number, entityNumber);
            }
        }
        return number;
    }

    private static SplitConfig buildSplitConfig(DynamicObject row) {
        SplitConfig splitConfig = new SplitConfig();
        splitConfig.setFormId(row.getString("kmformid.number"));
        splitConfig.setChunkover(row.getInt("chunkoverlap"));
        splitConfig.setChunkSize(row.getInt("chunksize"));
        splitConfig.setSeparators(row.getString("separators"));
        splitConfig.setKeepSeparator(row.getBoolean("keepseparator"));
        // Enum.valueOf needs indexmethod to match an EmbeddingModel constant name exactly and
        // throws otherwise.
        splitConfig.setEmbeddingModel(Enum.valueOf(EmbeddingModel.class, row.getString("indexmethod")));

        splitConfig.setEnablererank(row.getBoolean("enablererank"));
        splitConfig.setReranknumber(row.getString("reranknumber"));
        splitConfig.setRerankllmtype(row.getString("rerankllmtype"));

        splitConfig.setSplitByQ(row.getBoolean("q"));
        splitConfig.setSplitByQA(row.getBoolean("qa"));
        splitConfig.setMaxQ(row.getInt("maxq"));
        splitConfig.setEnableIndex(row.getBoolean("enableindex"));


        // The store chosen for the embedding model decides what is possible: a row flag turns
        // vector or full-text search on only when the store supports it.
        VectorStoreService vectorStoreService = VectorStoreFactory.create(splitConfig.getEmbeddingModel());
        splitConfig.setEnableVector(vectorStoreService.supportVector() && row.getBoolean("vector"));
        splitConfig.setEnableFullText(vectorStoreService.supportFullText() && row.getBoolean("es"));
        // 检测向量和全文都没有，至少得有一个
        if (!splitConfig.isEnableVector() && !splitConfig.isEnableFullText()) {
            // Vector search is the fallback when neither mode is left on, so every returned config
            // has at least one search mode.
            splitConfig.setEnableVector(true);
        }
        splitConfig.setCleanEmailUrl(row.getBoolean("cleanemailurl"));
        splitConfig.setCleanSpecSym(row.getBoolean("cleanspecsym"));
        splitConfig.setEnableOCR(row.getBoolean("enableocr"));
        String fileTypes = row.getString("filetype");
        // The second check skips strings made only of commas. For pdf,,docx the split and blank
        // filter give pdf and docx, while for ,, the file types stay unset.
        if (StringUtils.isNotBlank(fileTypes) && StringUtils.isNotBlank(fileTypes.replace(",", ""))) {
            List<String> fileTypeList = Arrays.stream(fileTypes.split(","))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            splitConfig.setFileTypes(fileTypeList);
        }
        return splitConfig;
    }

    private static DynamicObject getKmConfig(String entityNumber) {
        QFilter qFilter = new QFilter("kmformid.number", "=", entityNumber);
        QFilter[] qFilterList = new QFilter[]{qFilter};
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        if (corpusLibs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前知识库未初始化，请在列表中执行“初始化数据库”。", "KMConfigReader_0", BOS_GPTAS_KM, new Object[0]));
        }
        // If several rows match, the first one the map's iterator yields is used.
        return corpusLibs.values().iterator().next();
    }
}
