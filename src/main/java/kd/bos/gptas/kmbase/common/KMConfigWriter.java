/*
 * Creates or updates the bos_knl_kmconfig row for a knowledge entity and saves it through the
 * standard save operation. Split settings come from the caller. For a new row with no settings
 * given, they come from the entity type's overlap, chunk length and separator defaults. The
 * embedding model is written only when the entity holds no record with status B.
 */
package kd.bos.gptas.kmbase.common;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存知识库配置到默认知识库配置表，无论是否有配置文件都需要保存
 *
 */
public class KMConfigWriter {

    private static final String BOS_GPTAS_KM = "bos-gptas-km";

    public static void save(String entityNumber, EmbeddingModel embeddingModel, SplitConfig splitConfig, Map<String, String> params) {
        // 查询当前知识实体下的具有待提交数据
        DynamicObject existsSubmitData = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{new QFilter("status", "=", "B")});
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_knl_kmconfig");
        QFilter[] qFilters = {new QFilter("number", "=", entityNumber)};
        Map<Object, DynamicObject> currentData = BusinessDataReader.loadFromCache(dataEntityType, qFilters);
        DynamicObject data;
        if (currentData.isEmpty()) {
            data = new DynamicObject(dataEntityType);
            if (splitConfig == null) {
                splitConfig = new SplitConfig();
                KMEntityType kmEntityType = (KMEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
                splitConfig.setChunkover(kmEntityType.getOverLap());
                splitConfig.setChunkSize(kmEntityType.getChunkLength());
                splitConfig.setSeparators(kmEntityType.getSeparator());
            }
        } else {
            // An existing row is reused; when splitConfig is null, its chunk fields are left as
            // they were.
            data = currentData.values().iterator().next();
        }

        // The name is taken from the form's caption on every save, so it follows any renaming of
        // the form.
        LocaleString caption = FormMetadataCache.getFormConfig(entityNumber).getCaption();
        data.set("number", entityNumber);
        // 有待提交数据，则不设置算法
        if (existsSubmitData == null) {
            data.set("indexmethod", embeddingModel.name());
        }
        data.set("name", caption);
        // Both number and kmformid hold the entity number; the reader filters on kmformid.number,
        // while this method filters on number.
        data.set("kmformid", entityNumber);
        if (splitConfig != null) {
            data.set("chunksize", splitConfig.getChunkSize());
            data.set("chunkoverlap", splitConfig.getChunkover());
            data.set("separators", splitConfig.getSeparators());
            data.set("keepseparator", splitConfig.isKeepSeparator());
        }
        DynamicObject[] saveData = {data};
        SaveServiceHelper.saveOperate("save", "bos_knl_kmconfig", saveData, OperateOption.create());

    }
}
