/*
 * Caches one RecursiveCharacterTextSplitter per assistant number, built from that assistant's
 * "bos_knl_kmconfig" record. The getter loads an entry on first request. It drops and reloads the
 * entry once it is older than the tenant's "corpublib.timeout" property, which defaults to five
 * minutes. Two maps keyed by number hold load time and splitter; they change only along the
 * synchronized getter's call chain, so both are updated together.
 */
package kd.bos.gptas.kmbase.newsplitter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextSplitterProvider {
    private static final Logger log = LoggerFactory.getLogger(TextSplitterProvider.class);
    /**
     * 用于存储助手的更新时间
     */
    private static volatile Map<String, Long> assistantUpdateTimeMap = new HashMap<>();
    /**
     * 用于存储助手对应的拆分器
     */
    private static volatile Map<String, RecursiveCharacterTextSplitter> assistantMap = new HashMap<>();
    private static final int DEFAULT_CHUNCK_SIZE = 450;

    /**
     * Returns null for a blank number or when no single config record can be loaded.
     */
    public static synchronized RecursiveCharacterTextSplitter getRecursiveCharacterTextSplitter(String assitantNum) {
        if (StringUtils.isBlank(assitantNum)){
            return null;
        }
        // A failed first load caches nothing, so the next call tries again.
        if (!assistantUpdateTimeMap.containsKey(assitantNum) && !updateCacheMap(assitantNum)) {
            return null;
        }
        long lastUpdateTime = assistantUpdateTimeMap.get(assitantNum);
        int corpusLibTimeOut = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "corpublib.timeout", 5 * 60 * 1000);
        // Example: with the default 300000 ms, an entry loaded at time t is reloaded on any call
        // at t+300000 or later; if that reload fails, the entry is gone and null is returned.
        if (System.currentTimeMillis() - lastUpdateTime >= corpusLibTimeOut) {
            // 缓存过期，清除并刷新缓存
            deleteCacheMap(assitantNum);
            // 只有当加载成功后才放入缓存
            updateCacheMap(assitantNum);
        }
        return assistantMap.get(assitantNum);
    }

    /**
     * 刷新缓存
     *
     * @param assitantNum 助手编号
     * @return 成功与否
     */
    private static boolean updateCacheMap(String assitantNum) {
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("bos_knl_kmconfig", new QFilter[]{new QFilter("number", "=", assitantNum)});
        // Zero or several matching records are both logged and treated as failure.
        if (result.size() != 1) {
            log.error(String.format("编码为%s的助手不存在或者存在多个。", assitantNum));
            return false;
        }
        RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = new RecursiveCharacterTextSplitter();
        int chunckSize = 0;
        int chunckOverLap = 0;
        String separators = "";
        boolean keepSeparator = true;
        Set<Object> fids = result.keySet();
        // With exactly one record, this loop runs once and takes its settings.
        for (Iterator iterator = fids.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = result.get(iterator.next());
            chunckSize = dynamicObject.getInt("chunksize");
            chunckOverLap = dynamicObject.getInt("chunkoverlap");
            separators = dynamicObject.getString("separators");
            keepSeparator = dynamicObject.getBoolean("keepseparator");
        }
        // A stored chunk size of 0 falls back to 450.
        recursiveCharacterTextSplitter.setChunkSize(chunckSize != 0 ? chunckSize : DEFAULT_CHUNCK_SIZE);
        recursiveCharacterTextSplitter.setChunkOverlap(chunckOverLap);
        // Separators are comma-delimited, as in the common split builder.
        recursiveCharacterTextSplitter.setSeparators(Arrays.asList(separators.split(",")));
        recursiveCharacterTextSplitter.setKeepSeparator(keepSeparator);
        // The load time is stamped here, so the timeout counts from the last successful load.
        assistantUpdateTimeMap.put(assitantNum, System.currentTimeMillis());
        assistantMap.put(assitantNum, recursiveCharacterTextSplitter);
        return true;
    }

    /**
     * 清除缓存
     *
     * @param assitantNum 助手编号
     */
    private static void deleteCacheMap(String assitantNum) {
        // Both maps are cleared together so a number is never left with a time but no splitter.
        assistantUpdateTimeMap.remove(assitantNum);
        assistantMap.remove(assitantNum);
    }

}
