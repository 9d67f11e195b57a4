package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class StubStoreTest {
    private long groupId;

    @BeforeEach
    void setUp() {
        StubStore.reset();
        DynamicObject group = newObject("knl_group");
        group.set("number", "fi");
        group.set("name", "Finance");
        group.set("type", "cosmic_qa");
        group.set("level", 1);
        group.set("enable", "1");
        groupId = (Long) SaveServiceHelper.save(new DynamicObject[]{group})[0];
        for (int i = 1; i <= 3; i++) {
            DynamicObject corpus = newObject("knl_corpus");
            corpus.set("number", (long) i);
            corpus.set("name", "doc" + i);
            corpus.set("group_id", i < 3 ? String.valueOf(groupId) : null);
            corpus.set("updatetime", i * 10);
            corpus.getDynamicObjectCollection("segmententity").addNew().set("segment_tag", "seg of " + i);
            SaveServiceHelper.save(new DynamicObject[]{corpus});
        }
    }

    private static DynamicObject newObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    private static int count(String entity, QFilter... filters) {
        return BusinessDataReader.loadFromCache(entity, filters).size();
    }

    @Test
    void valuesConvertAndFollowBasedataPaths() {
        DynamicObject corpus = BusinessDataServiceHelper.loadSingleFromCache("knl_corpus", new QFilter[]{new QFilter("number", "=", "1")});
        assertTrue(corpus.getDataEntityState().getFromDatabase());
        assertEquals("1", corpus.getString("number"));
        assertEquals(groupId, corpus.getLong("group"));
        assertEquals(groupId, corpus.getLong("group.id"));
        assertEquals("cosmic_qa", corpus.getString("group.type"));
        assertEquals("Finance", ((OrmLocaleValue) corpus.getDynamicObject("group").get("name")).getLocaleValue());
        assertEquals(10, corpus.getInt("updatetime"));
        assertFalse(corpus.getBoolean("enableocr"));
        corpus.set("failmsg", "x");
        assertEquals("failmsg", corpus.getDataEntityState().GetDirtyProperties().get(0).getName());
        DynamicObject row = corpus.getDynamicObjectCollection("segmententity").get(0);
        assertTrue(row.getLong("id") != 0 && row.getParent() == corpus);
    }

    @Test
    void filtersMatchLikeTheDatabase() {
        assertEquals(2, count("knl_corpus", new QFilter("group", "=", groupId)));
        assertEquals(2, count("knl_corpus", new QFilter("group.number", "=", "fi"), null));
        assertEquals(1, count("knl_corpus", new QFilter("number", "!=", "1").and("group.type", "=", "cosmic_qa")));
        assertEquals(2, count("knl_corpus", new QFilter("number", "in", Arrays.asList("1", "3"))));
        assertEquals(1, count("knl_corpus", new QFilter("number", "not in", new String[]{"1", "3"})));
        assertEquals(3, count("knl_corpus", new QFilter("filehash", "is not null", 0)));
        assertEquals(2, count("knl_corpus", new QFilter("updatetime", ">=", 20)));
        assertEquals(2, count("knl_corpus", new QFilter("name", "like", "doc_").and("number", "=", 1).or("number", "=", 3L)));
        assertEquals(1, count("knl_corpus", new QFilter("segmententity.segment_tag", "like", "%of 2")));
        assertEquals(1, count("knl_group", new QFilter("level", "=", 1), new QFilter("enable", "=", "1"), new QFilter("status", "=", "")));
        assertTrue(QueryServiceHelper.exists("knl_corpus", new QFilter[]{new QFilter("group.id", "=", groupId)}));
        assertEquals(1, QueryServiceHelper.queryPrimaryKeys("knl_corpus", null, null, 1).size());
    }

    @Test
    void queryGivesFlatRowsAndEntryRows() {
        DynamicObjectCollection rows = QueryServiceHelper.query("knl_corpus", "id, group.type, name", new QFilter[]{new QFilter("number", "=", "2")});
        assertEquals("cosmic_qa", rows.get(0).getString("group.type"));
        assertEquals("doc2", rows.get(0).get("name"));
        DynamicObject knowledge = BusinessDataServiceHelper.loadSingleFromCache("knl_corpus", new QFilter[]{new QFilter("number", "=", "2")});
        knowledge.getDynamicObjectCollection("segmententity").addNew().set("segment_tag", "more");
        SaveServiceHelper.update(knowledge);
        DynamicObjectCollection entryRows = QueryServiceHelper.query("knl_corpus", "id,segmententity.id", new QFilter[]{new QFilter("segmententity.segment_tag", "=", "more")});
        assertEquals(1, entryRows.size());
        assertEquals(knowledge.getLong("id"), entryRows.get(0).getLong("id"));
        assertEquals(4, QueryServiceHelper.query("knl_corpus", "id,segmententity.id", null).size());
        assertNull(QueryServiceHelper.queryOne("knl_corpus", "id", new QFilter[]{new QFilter("number", "=", "9")}));
    }

    @Test
    void operationsSetStatusAndSqlSeesMirroredRows() {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("knl_group", null, null, -1);
        OperationResult result = OperationServiceHelper.executeOperate("audit", "knl_group", ids.toArray());
        assertTrue(result.isSuccess());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(groupId, "knl_group").getString("status"));
        String sql = "select count(1) from t_knl_corpus where fgroupid in (select fid from t_knl_group where ftype = ?)";
        assertEquals(2L, (long) DB.query(DBRoute.of("sys"), sql, new Object[]{"cosmic_qa"}, rs -> rs.next() ? rs.getLong(1) : 0L));
        DynamicObject lib = newObject("corpus_libs");
        lib.set("number", "qa");
        SaveServiceHelper.save(new DynamicObject[]{lib});
        DB.update(DBRoute.of("sys"), "update t_corpus_libs set fupdatetime = ? where fnumber = ?",
                new Object[]{new SqlParameter("fupdatetime", Types.TIMESTAMP, 5000L), new SqlParameter("fnumber", Types.VARCHAR, "qa")});
        assertEquals(5000L, (long) DB.query(DBRoute.of("sys"), "select fupdatetime from t_corpus_libs", null, rs -> rs.next() ? rs.getTimestamp(1).getTime() : 0L));
        assertFalse(OperationServiceHelper.executeOperate("audit", "knl_group", new Object[]{-1L}).isSuccess());
    }

    @Test
    void entityObjectsAttachmentsServicesAndParameters() {
        Map<Object, DynamicObject> entity = BusinessDataReader.loadFromCache(new Object[]{"knl_demo"}, EntityMetadataCache.getDataEntityType("bos_entityobject"));
        assertEquals("knl_demo", entity.get("knl_demo").getString("id"));
        AttachmentServiceHelper.upload("knl_demo", 42L, "attachmentpanelap", Collections.singletonList(Collections.singletonMap("name", "a.pdf")));
        DynamicObject attachment = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname",
                new QFilter[]{new QFilter("fbilltype", "=", "knl_demo").and("finterid", "in", Collections.singleton("42"))});
        assertEquals("a.pdf", attachment.getString("fattachmentname"));
        DispatchServiceHelper.register("ai", "x", "Echo", new java.util.ArrayList<>(Arrays.asList("a", "b")));
        assertEquals("b", DispatchServiceHelper.invokeBizService("ai", "x", "Echo", "get", 1));
        SystemParamServiceHelper.setAppParameter("app", "signkey", "k");
        AppParam param = new AppParam();
        param.setAppId("app");
        assertEquals("k", SystemParamServiceHelper.loadAppParameterFromCache(param).get("signkey"));
    }
}
