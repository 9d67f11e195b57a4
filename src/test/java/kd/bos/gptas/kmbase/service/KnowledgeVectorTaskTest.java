package kd.bos.gptas.kmbase.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.commonutils.ChunkUtils;
import kd.bos.gptas.kmbase.progress.KnlProgress;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.harness.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J16: the knowledge vector task API, its knowledge callback and its failure records. */
class KnowledgeVectorTaskTest {
    private static final String ENTITY = "knl_demo";

    private KnowledgeVectorService service;

    @BeforeEach
    void setUp() {
        Host.start();
        service = KnowledgeVectorService.create(EmbeddingModel.values()[0]);
    }

    private static long record(String status) {
        DynamicObject knowledge = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        knowledge.set("name", "k");
        knowledge.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{knowledge});
        return (Long) knowledge.getPkValue();
    }

    /** Chunks of the knowledge record with these texts; their ids are knowledge id * 10 + index. */
    private static List<Chunk> chunks(long knowledgeId, String... texts) {
        List<Chunk> chunks = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            Chunk chunk = new Chunk();
            chunk.setId(knowledgeId * 10 + i);
            chunk.setEntityId(ENTITY);
            chunk.setKnowledgeId(knowledgeId);
            chunk.setContent(texts[i]);
            chunks.add(chunk);
        }
        return chunks;
    }

    private String submit(List<Chunk> chunks) {
        return service.submitSaveTaskForKnl(chunks, models -> ChunkUtils.batchSaveCallBack(service, ENTITY, models));
    }

    /** Submits chunks of the first record with these texts and one chunk of the second record. */
    private String submit(long first, long second, String... firstTexts) {
        List<Chunk> chunks = chunks(first, firstTexts);
        chunks.addAll(chunks(second, "second text"));
        return submit(chunks);
    }

    private static String uploadStatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY).getString("uploadstatus");
    }

    private static List<?> stored(long knowledgeId) {
        return VectorStoreFactory.create(EmbeddingModel.values()[0])
                .query(ENTITY, Collections.singletonMap("knowledgeId", knowledgeId), 0, 100).get("id");
    }

    @Test
    void submittedChunksOfTwoKnowledgesAreStoredAndMarkedSuccessful() {
        long first = record("C");
        long second = record("C");

        String taskId = submit(first, second, "first text one", "first text two");

        assertEquals("S", uploadStatus(first));
        assertEquals("S", uploadStatus(second));
        assertEquals(2, stored(first).size());
        List<KnowledgeVectorModel> models = service.getVectorKnowledges(taskId);
        assertEquals(2, models.size());
        assertEquals(2, service.getVectorKnowledge(taskId, first).getSuccessedChunkIds().size());
        assertEquals(2, service.getSaveTask(taskId).getCompletedKnowledgeCount());
        assertTrue(service.getFailSaveTaskItems(taskId).isEmpty());
        KnlProgress progress = new KnlProgress(ENTITY);
        progress.putTaskIdToCache(taskId);
        assertEquals(0, progress.getAliveTask(service).length);
    }

    @Test
    void failedChunksLeaveTheRecordFailedWithTheirItems() {
        long failing = record("C");
        long withdrawn = record("A");

        String taskId = submit(failing, withdrawn, "good text", " ");

        List<VectorTaskItem> failed = service.getFailSaveTaskItems(taskId);
        assertEquals("F", uploadStatus(failing));
        assertTrue(BusinessDataServiceHelper.loadSingle(failing, ENTITY).getString("failmsg").startsWith("traceId is :"));
        assertEquals(1, failed.size());
        assertEquals(failing * 10 + 1, (long) failed.get(0).getChunk().getId());
        assertEquals("分段内容为空。", failed.get(0).getError());
        // A record no longer audited has its vectors removed by the callback; its status stays.
        assertTrue(stored(withdrawn).isEmpty());
        assertEquals("I", uploadStatus(withdrawn));

        // A batch that throws (the AI service is gone) fails all its items, its record and its task ends.
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new Object());
        long broken = record("C");
        String brokenTask = submit(chunks(broken, "lost text"));
        assertEquals(1, service.getFailSaveTaskItems(brokenTask).size());
        assertEquals("F", uploadStatus(broken));
        assertTrue(BusinessDataServiceHelper.loadSingle(broken, ENTITY).getString("failmsg").contains("getEmbeddings"));
        assertEquals(1, service.getSaveTask(brokenTask).getCompletedKnowledgeCount());
        KnlProgress progress = new KnlProgress(ENTITY);
        progress.putTaskIdToCache(taskId);
        progress.putTaskIdToCache(brokenTask);
        assertEquals(0, progress.getAliveTask(service).length);
    }
}
