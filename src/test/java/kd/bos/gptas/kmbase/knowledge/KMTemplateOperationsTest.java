/*
 * Runs audit and unaudit on demo knowledge records and checks the stored vectors, the upload
 * status and the progress page. Records are saved through the helpers of
 * KMTemplateSaveOpPluginTest, whose configure step runs before each test. vectors reads the ids
 * stored for a record from the vector store, and text reads a label of the progress page. Extra
 * embedding handlers are passed as handlerclassN option variables. Both nested handlers fail on
 * purpose: one waits on latches so the test can read the progress page mid-run, the other also
 * fails when rolled back.
 */
package kd.bos.gptas.kmbase.knowledge;

import static kd.bos.gptas.kmbase.knowledge.KMTemplateSaveOpPluginTest.ENTITY;
import static kd.bos.gptas.kmbase.knowledge.KMTemplateSaveOpPluginTest.content;
import static kd.bos.gptas.kmbase.knowledge.KMTemplateSaveOpPluginTest.knowledge;
import static kd.bos.gptas.kmbase.knowledge.KMTemplateSaveOpPluginTest.load;
import static kd.bos.gptas.kmbase.knowledge.KMTemplateSaveOpPluginTest.run;
import static kd.bos.gptas.kmbase.knowledge.KMTemplateSaveOpPluginTest.segments;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Audit vectorizes with progress; unaudit removes the vectors. */
class KMTemplateOperationsTest {

    /** An extra handler class that waits for the test, then fails after the chunk handler has stored the vectors. */
    public static class FailingHandler implements EmbeddingTransactionHandler {
        /**
         * Shared by the audit worker and the test thread: save counts REACHED down when it starts
         * and then waits up to ten seconds on RELEASE, which the test opens after reading the
         * progress page.
         */
        static final CountDownLatch REACHED = new CountDownLatch(1);
        static final CountDownLatch RELEASE = new CountDownLatch(1);

        @Override
        public int getChunkCount(DynamicObject data) {
            // Reports one chunk, which is added to the total segment count shown on the progress
            // page.
            return 1;
        }

        @Override
        public void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> chunkConsumer) {
            REACHED.countDown();
            try {
                RELEASE.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the handler still fails below.
                Thread.currentThread().interrupt();
            }
            // Thrown after the wait, whether it was released or timed out, so the record must end
            // as failed.
            throw new IllegalStateException("extra index offline");
        }

        @Override
        public void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data) {
        }
    }

    @BeforeEach
    void setUp() {
        KMTemplateSaveOpPluginTest.configure();
    }

    /**
     * Saves a new record with the given number of content lines and returns its primary key.
     */
    private static Object saved(String word, int lines) {
        return run("save", OperateOption.create(), knowledge(content(word, lines))).getSuccessPkIds().get(0);
    }

    private static List<?> vectors(Object pk) {
        // Queries the vector store of the first embedding model for vectors whose knowledgeId is
        // the record, with the bounds 0 and 1000, and returns the id column.
        return VectorStoreFactory.create(EmbeddingModel.values()[0])
                .query(ENTITY, Collections.singletonMap("knowledgeId", pk), 0, 1000).get("id");
    }

    private static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void auditFromTheListVectorizesAndTheProgressPageClosesAt100() {
        Object first = saved("Alpha", 3);
        Object second = saved("Beta", 2);
        // The expected segment total is the sum of both records' segments, which the progress page
        // must show as both the total and the completed count.
        int chunks = segments(first).size() + segments(second).size();
        ListView list = Host.openList(ENTITY);
        list.setSelectedRows(first, second);

        // invokeOperation runs audit from the list, so the progress page opens there; Host.await
        // waits for the vectorizing to end.
        assertTrue(list.invokeOperation("audit").isSuccess());
        Host.await();

        for (Object pk : new Object[]{first, second}) {
            // Each record must be audited (C), uploaded (S) and hold one vector per segment.
            assertEquals("C", load(pk).getString("status"));
            assertEquals("S", load(pk).getString("uploadstatus"));
            assertEquals(segments(pk).size(), vectors(pk).size());
        }
        FormView progress = list.getShownView("bos_knl_progress");
        // fireProgress returns the percent; at 100 with both bills complete the page asks the
        // client to close through closeupdateview, and firing that callback closes it and
        // refreshes the list.
        assertEquals(100, Host.fireProgress(progress, "progressbarap"));
        assertEquals("2", text(progress, "total"));
        assertEquals("2", text(progress, "complete"));
        assertEquals(String.valueOf(chunks), text(progress, "totalsegment"));
        assertEquals(String.valueOf(chunks), text(progress, "completeseg"));
        assertTrue(progress.getTold("clientCallBack").contains("closeupdateview"));
        Host.fireClientCallBack(progress, "closeupdateview");
        assertTrue(progress.isClosed());
        assertTrue(list.getRefreshCount() > 0);
    }

    @Test
    void failingExtraHandlerMarksTheRecordFailedAndRemovesItsVectors() throws InterruptedException {
        Object pk = saved("Gamma", 3);
        int chunks = segments(pk).size();
        ListView list = Host.openList(ENTITY);
        OperateOption option = OperateOption.create();
        // pageId ties the run to the open list so the progress page shows there; handlerclass1
        // names a class that does not exist, yet the operation still succeeds and the handler in
        // handlerclass2 runs.
        option.setVariableValue("pageId", list.getPageId());
        option.setVariableValue("handlerclass1", "no.such.Handler");
        option.setVariableValue("handlerclass2", FailingHandler.class.getName());

        run("audit", option, pk);
        FormView progress = list.getShownView("bos_knl_progress");
        assertTrue(FailingHandler.REACHED.await(10, TimeUnit.SECONDS));
        // While the extra handler runs, the percent counts its chunk too and no bill is finished.
        assertEquals(chunks * 100 / (chunks + 1), Host.fireProgress(progress, "progressbarap"));
        assertEquals("0", text(progress, "complete"));
        assertEquals(String.valueOf(chunks + 1), text(progress, "totalsegment"));
        assertEquals(String.valueOf(chunks), text(progress, "completeseg"));
        // Releasing the handler lets it throw; the progress still reaches 100 after the run,
        // although the bill failed.
        FailingHandler.RELEASE.countDown();
        Host.await();
        assertEquals(100, Host.fireProgress(progress, "progressbarap"));

        DynamicObject stored = load(pk);
        // The fail message starts with a trace id prefix and ends with the handler's exception
        // message, and the vectors the chunk handler stored are removed again.
        assertEquals("F", stored.getString("uploadstatus"));
        assertTrue(stored.getString("failmsg").startsWith("traceid:"), stored.getString("failmsg"));
        assertTrue(stored.getString("failmsg").endsWith("extra index offline"), stored.getString("failmsg"));
        assertTrue(vectors(pk).isEmpty());
    }

    @Test
    void unauditRemovesVectorsAndResetsUploadStatus() {
        Object plain = saved("Delta", 2);
        Object indexed = saved("Epsilon", 2);
        DynamicObject withIndex = load(indexed);
        // Marks the second segment of one record with hasgenindex; after unaudit that record
        // returns to upload status G, the plain one to I, and its fail message is cleared.
        withIndex.getDynamicObjectCollection("segmententity").get(1).set("hasgenindex", true);
        run("save", OperateOption.create(), withIndex);
        // Both records are audited in one run and must have vectors before unaudit removes them.
        run("audit", OperateOption.create(), plain, indexed);
        Host.await();
        assertTrue(!vectors(plain).isEmpty() && !vectors(indexed).isEmpty());

        run("unaudit", OperateOption.create(), plain, indexed);

        assertTrue(vectors(plain).isEmpty());
        assertTrue(vectors(indexed).isEmpty());
        assertEquals("I", load(plain).getString("uploadstatus"));
        assertEquals("G", load(indexed).getString("uploadstatus"));
        assertEquals("", load(indexed).getString("failmsg"));
    }

    /** An extra handler class whose save fails and whose rollback fails too. */
    public static class UnrollableHandler implements EmbeddingTransactionHandler {
        @Override
        public int getChunkCount(DynamicObject data) {
            // Reports no chunks, so it adds nothing to the segment total.
            return 0;
        }

        @Override
        public void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> chunkConsumer) {
            throw new IllegalStateException("extra index offline");
        }

        @Override
        public void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data) {
            // This rollback error does not replace the save error: the fail message must still end
            // with the save's message.
            throw new IllegalStateException("extra index unreachable");
        }
    }

    @Test
    void failingRollbackStillMarksTheRecordFailed() {
        Object pk = saved("Zeta", 2);
        OperateOption option = OperateOption.create();
        // Only handlerclass1 is set, and no pageId is given.
        option.setVariableValue("handlerclass1", UnrollableHandler.class.getName());

        run("audit", option, pk);
        Host.await();

        DynamicObject stored = load(pk);
        assertEquals("F", stored.getString("uploadstatus"));
        assertTrue(stored.getString("failmsg").endsWith("extra index offline"), stored.getString("failmsg"));
        // Even though this handler's deleteAll throws, no vectors remain for the record.
        assertTrue(vectors(pk).isEmpty());
    }
}
