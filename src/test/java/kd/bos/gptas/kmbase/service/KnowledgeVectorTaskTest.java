/*
 * Drives KnowledgeVectorService.submitSaveTaskForKnl with chunks of saved knl_demo records.
 * ChunkUtils.batchSaveCallBack serves as the knowledge callback. Each test then reads back each
 * record's upload status, the vectors in the store, the per-knowledge models and the failed items
 * of the task; the reads come straight after submit, with no wait. The last test drives
 * KnowledgeVectorTaskManager directly. It checks that two submissions on one manager keep separate
 * callbacks, and that a batch checking a knowledge waits while that knowledge is being reported.
 */
package kd.bos.gptas.kmbase.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.commonutils.ChunkUtils;
import kd.bos.gptas.kmbase.progress.KnlProgress;
import kd.bos.gptas.kmbase.vectortask.KnowledgeVectorTaskManager;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.harness.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The knowledge vector task API, its knowledge callback and its failure records. */
class KnowledgeVectorTaskTest {
    private static final String ENTITY = "knl_demo";

    /**
     * A fresh service for each test, built in setUp.
     */
    private KnowledgeVectorService service;

    @BeforeEach
    void setUp() {
        Host.start();
        service = KnowledgeVectorService.create(EmbeddingModel.values()[0]);
    }

    /**
     * Saves a bare record with the given status and returns its generated key.
     */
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
            // For example, knowledge 7 gives chunk ids 70, 71 and so on, which lets the tests
            // compute the id of a failed chunk.
            chunk.setId(knowledgeId * 10 + i);
            chunk.setEntityId(ENTITY);
            chunk.setKnowledgeId(knowledgeId);
            chunk.setContent(texts[i]);
            chunks.add(chunk);
        }
        return chunks;
    }

    private String submit(List<Chunk> chunks) {
        // The callback gets the models of the knowledges whose chunks are done and passes them on
        // with this service and entity.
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
        // Reads up to 100 stored vectors of one knowledge and keeps only their "id" column.
        return VectorStoreFactory.create(EmbeddingModel.values()[0])
                .query(ENTITY, Collections.singletonMap("knowledgeId", knowledgeId), 0, 100).get("id");
    }

    @Test
    void submittedChunksOfTwoKnowledgesAreStoredAndMarkedSuccessful() {
        long first = record("C");
        long second = record("C");

        // Three chunks are submitted: two of the first record and one of the second.
        String taskId = submit(first, second, "first text one", "first text two");

        assertEquals("S", uploadStatus(first));
        assertEquals("S", uploadStatus(second));
        assertEquals(2, stored(first).size());
        List<KnowledgeVectorModel> models = service.getVectorKnowledges(taskId);
        assertEquals(2, models.size());
        // Both chunk ids of the first record are listed as successful, and the task counts both
        // knowledges completed.
        assertEquals(2, service.getVectorKnowledge(taskId, first).getSuccessedChunkIds().size());
        assertEquals(2, service.getSaveTask(taskId).getCompletedKnowledgeCount());
        assertTrue(service.getFailSaveTaskItems(taskId).isEmpty());
        KnlProgress progress = new KnlProgress(ENTITY);
        // Registering a finished task leaves no alive task in the progress.
        progress.putTaskIdToCache(taskId);
        assertEquals(0, progress.getAliveTask(service).length);
    }

    @Test
    void failedChunksLeaveTheRecordFailedWithTheirItems() {
        long failing = record("C");
        long withdrawn = record("A");

        // The failing record gets "good text" and a blank chunk at index 1; the second record gets
        // "second text".
        String taskId = submit(failing, withdrawn, "good text", " ");

        List<VectorTaskItem> failed = service.getFailSaveTaskItems(taskId);
        assertEquals("F", uploadStatus(failing));
        // The record's fail message starts with a trace id line.
        assertTrue(BusinessDataServiceHelper.loadSingle(failing, ENTITY).getString("failmsg").startsWith("traceId is :"));
        assertEquals(1, failed.size());
        // The only failed item is the blank chunk, id failing * 10 + 1, reported with the
        // empty-segment message.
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
        // A knowledge that failed still counts as completed, so the task ends.
        assertEquals(1, service.getSaveTask(brokenTask).getCompletedKnowledgeCount());
        KnlProgress progress = new KnlProgress(ENTITY);
        progress.putTaskIdToCache(taskId);
        progress.putTaskIdToCache(brokenTask);
        // Neither the failed nor the broken task stays alive.
        assertEquals(0, progress.getAliveTask(service).length);
    }

    @Test
    void chunksWithoutAKnowledgeIdAreStoredAndTheirTaskCompletes() {
        // No record 7 exists and its knowledge id is cleared, so no knowledge model is built, yet
        // the chunk is stored.
        List<Chunk> loose = chunks(7, "loose text");
        loose.get(0).setKnowledgeId(null);

        String taskId = submit(loose);

        assertEquals(VectorTask.VectorTaskStatus.COMPLETED, service.getSaveTask(taskId).getStatus());
        assertEquals(1, service.getSaveTask(taskId).getSuccessChunkCount());
        assertTrue(service.getVectorKnowledges(taskId).isEmpty());
        // An empty chunk list still creates a task, with a total of zero chunks.
        assertEquals(0, service.getSaveTask(submit(new ArrayList<>())).getTotalChunkCount());
    }

    @Test
    void submissionsSharingAManagerKeepTheirOwnCallbackAndKnowledgeLock() throws InterruptedException {
        KnowledgeVectorTaskManager manager = new KnowledgeVectorTaskManager(null, null, Collections.emptyList());
        List<Chunk> first = chunks(1, "one");
        first.addAll(chunks(2, "two"));
        List<Long> toFirst = Collections.synchronizedList(new ArrayList<>());
        List<Long> toSecond = Collections.synchronizedList(new ArrayList<>());
        RequestContext context = RequestContext.get();
        // A one-element array lets the callback lambda set the rival thread.
        Thread[] rival = new Thread[1];
        // This callback runs when a knowledge of task "first" is reported; only the first call,
        // for knowledge 1, starts the rival.
        manager.createKnowledgeModels("first", first, models -> {
            toFirst.add(models.get(0).getKnowledgeId());
            if (rival[0] == null) {
                // While knowledge 1 is being reported, a second submission takes it up and another
                // batch of the first task checks it: that batch waits for the report to end.
                manager.createKnowledgeModels("second", chunks(1, "again"), models2 -> toSecond.add(models2.get(0).getKnowledgeId()));
                rival[0] = new Thread(() -> {
                    // The rival thread takes the test's request context before calling the
                    // manager.
                    RequestContext.set(context);
                    manager.tryNotifyCompleted("first", first.subList(0, 1));
                });
                rival[0].start();
                // Spins until the rival is blocked waiting on the report or has already finished,
                // so its check overlaps the report.
                while (rival[0].getState() != Thread.State.BLOCKED && rival[0].getState() != Thread.State.TERMINATED) {
                    Thread.yield();
                }
            }
        });
        // Marks both chunks of "first" as processed, so each can now be reported.
        manager.updateProcessed("first", first, first);

        // Reporting knowledge 1 runs the callback above. When it returns, the rival's check goes
        // on and must not report knowledge 1 again, or toFirst would hold 1 twice.
        manager.tryNotifyCompleted("first", first.subList(0, 1));
        // Joining the rival before reporting knowledge 2 fixes the order of toFirst.
        rival[0].join();
        manager.tryNotifyCompleted("first", first.subList(1, 2));

        assertEquals(Arrays.asList(1L, 2L), toFirst);
        assertTrue(toSecond.isEmpty());
    }
}
