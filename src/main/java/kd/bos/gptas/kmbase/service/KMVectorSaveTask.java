/*
 * Runs vectorization of a set of knowledge bills as a scheduled real-time job and publishes its
 * progress to a distributed cache. start packs the entity number, bill ids, extra handler class
 * names and the caller's global session id into job parameters, clears earlier progress and
 * dispatches the job. execute loads the bills, counts chunks and processes each bill on a shared
 * pool, running every handler in order. Progress is stored as JSON under one key per entity and
 * session, with one field per task id. A failing bill has its handlers rolled back and is marked
 * failed; the other bills go on.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 知识向量化任务
 *      处理向量写入异常、进度监听，具体的向量化实现通过 {@link EmbeddingTransactionHandler} 接口来提供
 */
public class KMVectorSaveTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(KMVectorSaveTask.class);
    /**
     * The pool is static, so at most 10 bills are vectorized at once across all jobs running in
     * this JVM.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(KMVectorSaveTask.class.getName(), 10);
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    private static final Logger log = LoggerFactory.getLogger(KMVectorSaveTask.class);
    /**
     * Created in execute and shared by all pool threads of this run; cache writes go through the
     * synchronized methods.
     */
    private VectorSaveTaskInfo currentTaskInfo;

    public static void start(String entityNumber, DynamicObject[] dynamicObjects, String[] handlersclass) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(new LocaleString(KMVectorSaveTask.class.getSimpleName()).toString());
        jobInfo.setNumber(KMVectorSaveTask.class.getSimpleName() + "_" + entityNumber);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(KMVectorSaveTask.class.getName());
        jobInfo.setCanStop(Boolean.FALSE);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        Map<String,Object> params = new HashMap<>(16);
        params.put("entityid",entityNumber);
        params.put("ids", Arrays.stream(dynamicObjects).map(dataObject -> dataObject.getLong("id")).collect(Collectors.toList()));
        params.put("handlerclass", Arrays.stream(handlersclass).collect(Collectors.toList()));
        // execute reads the session from these parameters, not from its own request context, so
        // progress lands under the caller's session key.
        params.put("globalsessionid", RequestContext.get().getGlobalSessionId());
        jobInfo.setParams(params);
        // Removing the whole key drops the entries of every earlier task for this entity and
        // session, so the progress page starts from this job alone.
        clearFinishTaskInfo(entityNumber);
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    private synchronized void updateTaskInfo(String sessionid,String taskId) {
        // Stamps the time and writes this task's JSON snapshot into the shared entity-and-session
        // key, under a field named by the task id, so tasks of one session do not overwrite each
        // other.
        currentTaskInfo.setUpdateTime(System.currentTimeMillis());
        String cacheKey = getCacheKey(currentTaskInfo.getEntityNumber(), sessionid);
        logger.info("KMVectorSaveTask updateTaskInfo, cacheKey: {},vectorSaveTaskInfo: {}", cacheKey, currentTaskInfo.toString());
        //缓存中保存2小时
        cache.put(cacheKey, taskId, SerializationUtils.toJsonString(currentTaskInfo),2, TimeUnit.HOURS);
    }

    private static void clearFinishTaskInfo(String entityNumber) {
        String key = getCacheKey(entityNumber, RequestContext.get().getGlobalSessionId());
        cache.remove(key);
    }

    public static Map<String, VectorSaveTaskInfo> getTaskInfo(String entityNumber) {
        String key = getCacheKey(entityNumber, RequestContext.get().getGlobalSessionId());
        // getAll returns each task field stored under the key, so the result is keyed by task id.
        Map<String, String> map = cache.getAll(key);
        logger.info("KMVectorSaveTask getTaskInfo,map：{} ,key {}: ", SerializationUtils.toJsonString(map), key);
        Map<String, VectorSaveTaskInfo> mapResult = new HashMap<>(16);
        for (Map.Entry<String,String> kv:map.entrySet()) {
            VectorSaveTaskInfo vectorSaveTaskInfo = SerializationUtils.fromJsonString(kv.getValue(), VectorSaveTaskInfo.class);
            mapResult.put(kv.getKey(), vectorSaveTaskInfo);
        }
        logger.info("KMVectorSaveTask getTaskInfo, result: {}", SerializationUtils.toJsonString(mapResult));
        return mapResult;
    }

    private static String getCacheKey(String entityNumber,String sessionid) {
        // Example: entity "kb_doc" and session "s1" give "VectorSaveTask.kb_doc.s1".
        return String.format("VectorSaveTask.%s.%s", entityNumber, sessionid);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("KMVectorSaveTask,map：{}", SerializationUtils.toJsonString(map));
        String entityid = (String)map.get("entityid");
        List<Long> ids = (List<Long>)map.get("ids");
        String sessionid = (String)map.get("globalsessionid");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityid);
        Object[] datas = BusinessDataReader.load(ids.toArray(), dataEntityType);

        List<String> handlerClassNames = (List<String>)map.get("handlerclass");
        List<EmbeddingTransactionHandler> handlers = new ArrayList<>(16);
        // The chunk handler runs first; extra handlers follow in the order given.
        handlers.add(new KMChunkEmbeddingHandler());
        if (handlerClassNames != null) {
            for (String handlerClassName : handlerClassNames) {
                try {
                    logger.info("load handler class:" + handlerClassName);
                    // A class that cannot be loaded, created or cast is logged and skipped, and
                    // the job goes on with the remaining handlers.
                    EmbeddingTransactionHandler saver = (EmbeddingTransactionHandler) Class.forName(handlerClassName).newInstance();
                    handlers.add(saver);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(dataEntityType.getName());
        //更新任务数量
        currentTaskInfo = new VectorSaveTaskInfo();
        currentTaskInfo.setBillCount(ids.size());
        currentTaskInfo.setEntityNumber(entityid);
        int chunkCount = 0;
        // The total counts chunks from every handler for every bill; for example, 2 bills with 5
        // and 3 segments and only the built-in handler give 8.
        for (Object data : datas) {
            for (EmbeddingTransactionHandler handler : handlers) {
                chunkCount += handler.getChunkCount((DynamicObject)data);
            }
        }
        logger.info("chunkCount:{},taskInfo:{}",chunkCount,SerializationUtils.toJsonString(currentTaskInfo));
        currentTaskInfo.setChunkCount(chunkCount);

        // Published before any bill starts, so the page sees the totals with nothing finished yet.
        updateTaskInfo(sessionid,taskId);

        List<Future<String>> futures = new ArrayList<>(16);
        for (Object o : datas) {
            Future<String> f = threadPool.submit(() -> {
                List<EmbeddingTransactionHandler> successList = new ArrayList<>();

                DynamicObject data = (DynamicObject) o;
                try {
                    // The bill is saved with a start marker that carries the trace id before any
                    // vectors are written.
                    data.set("failmsg", "start:" + RequestContext.get().getTraceId());
                    SaveServiceHelper.update(data);
                    for (EmbeddingTransactionHandler handler : handlers) {
                        // The handler is recorded before save runs, so a handler that fails
                        // partway through is rolled back too.
                        successList.add(handler);
                        logger.info("start handler  {} {}", handler.getClass().getName() ,sessionid);
                        handler.save(entityid, splitConfig, data,
                                count -> updateFinishChunkCount(sessionid,count));
                        logger.info("finished handler  {} {}", handler.getClass().getName(),sessionid);
                    }
                    // The success status is set only after every handler has saved.
                    data.set("uploadstatus", "S");
                    data.set("failmsg", "");
                    SaveServiceHelper.update(data);
                    logger.info("finished bill number: {} {}", data.getString("number"),sessionid);
                } catch (Exception ex) {
                    logger.error(ex);
                    String msg = "";
                    try {
                        // 已执行的处理器回滚
                        // A rollback that throws is logged; the other handlers are still rolled
                        // back and the bill is still marked failed.
                        for (EmbeddingTransactionHandler handler : successList) {
                            try {
                                handler.deleteAll(entityid, splitConfig, data);
                            } catch (Exception ex3) {
                                logger.error("KMVectorSaveTask rollback error ", ex3);
                            }
                        }
                        // 单据状态标记为失败，更新失败信息
                        data.set("uploadstatus", "F");
                        // Uses the first message found along the cause chain, and cuts the whole
                        // text to 200 characters; for example, a 250-character message keeps its
                        // first 200.
                        msg = "traceid:"+RequestContext.get().getTraceId()+":"+getErrorMsg(ex);
                        if (msg.length() > 200) {
                            msg = msg.substring(0,200);
                        }
                        data.set("failmsg", msg);
                        SaveServiceHelper.update(data);
                    } catch (Exception ex2) {
                        logger.error("KMVectorSaveTask error ", ex2);
                        if(msg.length()>0){
                            log.error(msg);
                        }
                    }
                }
                // The finished bill count rises for failed bills as well as successful ones, so
                // the page can reach 100 even when some bills fail.
                currentTaskInfo.updateFinishBillCount(1);
                logger.info("taskInfo:{}", currentTaskInfo.toString());
                updateTaskInfo(sessionid,taskId);
                return "OK";
            });
            futures.add(f);
        }
        // Waits for every bill before execute returns; a failed wait is only logged.
        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("KMVectorSaveTask error ", e);
            }
        }
    }

    /**
     * Synchronized together with updateTaskInfo, so chunk increments from pool threads are applied
     * and written one at a time.
     */
    private synchronized void updateFinishChunkCount(String sessionId,int count) {
        currentTaskInfo.updateFinishChunkCount(count);
        //以taskId为字段存入同一key下，按实体和会话即可取出所有任务
        updateTaskInfo(sessionId,taskId);

    }

    private String getErrorMsg(Exception ex) {
        // Example: a wrapper with no message whose cause reads "timeout" yields "timeout"; if no
        // exception in the chain has a message, the result is null.
        Throwable th = ex;
        while (th.getMessage() == null && th.getCause() != null) {
            th = th.getCause();
        }
        return th.getMessage();
    }
    private void feedbackMsg(int progress, String msg) {
        feedbackProgress(progress);
        Map<String, Object> map = new HashMap<>(16);
        map.put("msg", msg);
        feedbackCustomdata(map);
    }
}
