/*
 * Runs the scheduled community sync end to end and checks what lands in the community entity and
 * its vector index. setUp saves a client id and sign key on the sync-parameter form, and prepare
 * adds the entity's config and two enabled first-level groups. runSchedule dispatches
 * KnlSynchronScheduleTask for the entity and waits for it; windowEnd reads the time the run
 * recorded in t_corpus_libs. The tests cover the incremental window, a page that fails, domain
 * filtering with group and source mapping, and the preconditions for importing anything.
 */
package kd.bos.gptas.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.community.km.KnlSynchronScheduleTask;
import kd.bos.gptas.kmbase.common.KMConfigWriter;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.replacement.CommunityApi;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.HttpClientUtils;

/** The scheduled community sync turns the community API's articles into audited, vectorized records. */
public class CommunitySyncTest {
    /**
     * The entity the sync writes into; CommunityFormsTest imports it too.
     */
    static final String ENTITY = "cosmicintelliqa";
    /**
     * Stored by enum name, which is how the indexmethod field holds the model.
     */
    private static final String MODEL = EmbeddingModel.BAIDU_EMBEDDING_V1.name();

    @BeforeEach
    void setUp() {
        Host.start();
        FormView param = Host.openForm("knl_syncparam");
        param.getModel().setValue("clientid", "client-1");
        param.getModel().setValue("signkey", "s3cret");
        param.invokeOperation("save");
    }

    /** What a sync into the entity needs: sign key, the entity's config as its initialisation writes it, and the enabled first-level domains fi and scm. */
    static void prepare(String entity) {
        // setUp runs on a fresh instance, so callers from other test classes also get the sign key
        // saved.
        new CommunitySyncTest().setUp();
        KMConfigWriter.save(entity, EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        group("fi", 1, "1");
        group("scm", 1, "1");
    }

    /**
     * Creates a row from the entity's metadata, sets the alternating field-name and value pairs,
     * saves it and returns it. A list of odd length throws on its last name.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject row = (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Saves an audited cosmic_qa group whose number also serves as its name and long number; level
     * 1 makes it a first-level domain and enable "1" switches it on.
     */
    static DynamicObject group(String number, int level, String enable) {
        return save("knl_group", "number", number, "name", number, "longnumber", number, "level", level, "enable", enable,
                "status", "C", "type", "cosmic_qa");
    }

    static DynamicObject record(String number) {
        return record(ENTITY, number);
    }

    /**
     * The first query selects only id, so the match is loaded again in full for entries such as
     * segmententity. Returns null when no row has the number, and the first match when several do.
     */
    static DynamicObject record(String entity, String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
    }

    /**
     * Null when the table has no row for the entity, which the tests read as no window recorded.
     */
    private static Timestamp windowEnd() {
        return DB.query(DBRoute.of("sys"), "select fupdatetime from t_corpus_libs where fnumber = ?", new Object[]{ENTITY},
                rs -> rs.next() ? rs.getTimestamp(1) : null);
    }

    /**
     * Passes the type and entity id the task needs, then waits so the assertions see the finished
     * results.
     */
    private static void runSchedule() {
        JobInfo job = new JobInfo();
        job.setTaskClassname(KnlSynchronScheduleTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("type", "cosmic_qa");
        params.put("entityid", ENTITY);
        job.setParams(params);
        ScheduleServiceHelper.dispatch(job);
        Host.await();
    }

    @Test
    void scheduledSyncImportsNewerKnowledgeArticles() {
        prepare(ENTITY);
        // A local 91002 marked as newer must keep its name through the sync.
        save(ENTITY, "number", "91002", "name", "newer copy", "updatetime", 1800000000000L);
        // The config is read before the run and saved again after it, further down.
        DynamicObject config = record("bos_knl_kmconfig", ENTITY);
        // The lower bound for the window end that the run records.
        long before = System.currentTimeMillis();
        runSchedule();

        // Each imported article is audited, uploaded and split into at least one segment.
        for (String number : new String[]{"91001", "91003", "91005"}) {
            DynamicObject record = record(number);
            assertEquals("C", record.getString("status"), number);
            assertEquals("S", record.getString("uploadstatus"), number);
            assertTrue(record.getDynamicObjectCollection("segmententity").size() > 0, number);
        }
        assertNull(record("91004"));
        assertEquals("newer copy", record("91002").getString("name"));
        List<VectorResult> hits = KnowledgeVectorService.create(EmbeddingModel.BAIDU_EMBEDDING_V1)
                .search(ENTITY, null, "采购订单变更的审批流程", 3, KMSearchOption.defaults());
        // The top hit for a purchase-order approval question starts with the imported article's
        // text, which shows its segments were embedded.
        assertTrue(hits.get(0).getChunk().getContent().startsWith("已审核的采购订单"));
        Timestamp end = windowEnd();
        assertTrue(end.getTime() >= before && end.getTime() <= System.currentTimeMillis());

        // A config read before the run and saved after it keeps the window; the next run asks
        // only for what the community audited since the window end.
        config.set("chunksize", 300);
        SaveServiceHelper.save(new DynamicObject[]{config});
        CommunityApi api = new CommunityApi();
        List<String> urls = new ArrayList<>();
        // Each requested URL is recorded before the API object answers it, so the next run's query
        // string can be checked.
        HttpClientUtils.register("api.vendor.example", (url, headers) -> {
            urls.add(url);
            return api.handle(url, headers);
        });
        // A fi article audited after the first run gives the second run something new to fetch.
        api.audit(JSON.parseObject("{\"id\": 91009, \"title\": \"凭证红冲\", \"entity_type\": \"Knowledge\", \"knowledgeContentType\": \"Article\","
                + " \"series_code\": \"developer01\", \"domain\": \"fi\", \"knowledgeUpdatedAt\": 1,"
                + " \"classifies\": [{\"child\": {\"type\": \"domain\", \"code\": \"fi\"}}], \"content\": \"已过账的凭证可以红字冲销。\"}"));
        runSchedule();
        // The first request starts at the stored window end in milliseconds, so saving the config
        // did not reset it.
        assertTrue(urls.get(0).contains("&auditedAtStart=" + end.getTime() + "&"), urls.get(0));
        assertEquals("S", record("91009").getString("uploadstatus"));
        // A successful run moves the window end forward.
        assertTrue(windowEnd().after(end));
    }

    @Test
    @Timeout(30)
    void aPageThatCannotBeSavedEndsItsDownloadAndKeepsTheWindowForTheNextRun() {
        prepare(ENTITY);
        CommunityApi api = new CommunityApi();
        HttpClientUtils.register("api.vendor.example", api);
        // An item of no entity type is skipped; an article without classifies makes its page fail.
        api.audit(JSON.parseObject("{\"id\": 91010, \"title\": \"无类型\", \"series_code\": \"developer01\", \"domain\": \"scm\"}"));
        api.audit(JSON.parseObject("{\"id\": 91011, \"title\": \"无分类\", \"entity_type\": \"Knowledge\", \"knowledgeUpdatedAt\": 1, \"series_code\": \"developer01\","
                + " \"domain\": \"fi\", \"content\": \"凭证。\"}"));
        runSchedule();

        // The scm page still imports 91005.
        assertEquals("S", record("91005").getString("uploadstatus"));
        // The failing fi page saves none of its articles, 91001 included.
        assertNull(record("91001"));
        assertNull(windowEnd());
    }

    @Test
    void syncKeepsToTheWindowAndEnabledDomainsAndMapsGroupsAndSources() {
        // The config is saved directly, with its own updatetime, instead of through prepare.
        save("bos_knl_kmconfig", "kmformid", ENTITY, "indexmethod", MODEL, "updatetime", 1706000000000L);
        group("fi", 1, "1");
        // scm is saved disabled, so 91005 from that domain is not imported.
        group("scm", 1, "0");
        Object module = group("fi.gl", 2, "1").getPkValue();
        // A stale local 91003 that the sync must overwrite in place, not duplicate.
        save(ENTITY, "number", "91003", "name", "stale", "updatetime", 1L);
        runSchedule();

        assertNull(record("91001"));
        assertNull(record("91005"));
        // The group expected for 91002 is pinned as a literal id.
        assertEquals(1001L, record("91002").getLong("datasource"));
        assertEquals(1865176043442328718L, record("91002").getLong("group"));
        // 91003 takes the feed's name, data source 1000 and the second-level fi.gl group, and only
        // one row still carries its number.
        DynamicObject rewritten = record("91003");
        assertEquals("期末结账检查项", rewritten.getString("name"));
        assertEquals(1000L, rewritten.getLong("datasource"));
        assertEquals(module, rewritten.getLong("group"));
        assertEquals(1, BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("number", "=", "91003")}).length);
    }

    @Test
    void syncWithoutIndexMethodOrSignKeyImportsNothing() {
        // With an empty indexmethod the run records no window.
        DynamicObject config = save("bos_knl_kmconfig", "kmformid", ENTITY, "indexmethod", "");
        group("fi", 1, "1");
        runSchedule();
        assertNull(windowEnd());

        config.set("indexmethod", MODEL);
        SaveServiceHelper.save(new DynamicObject[]{config});
        // Clearing the system parameters drops the saved sign key, so even with a model set
        // nothing is imported.
        SystemParamServiceHelper.clear();
        runSchedule();
        assertEquals(0, BusinessDataServiceHelper.load(ENTITY, "id", null).length);
    }
}
