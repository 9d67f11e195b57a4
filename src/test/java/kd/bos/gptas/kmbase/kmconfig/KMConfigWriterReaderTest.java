/*
 * Checks that KMConfigWriter.save creates or updates the single config row for an entity, and that
 * KMConfigReader turns it back into SplitConfig objects, one at a time or in a batch. When no
 * split config is passed, the values come from the entity's defaults. The reader throws
 * KDBizException for any entity that has no config.
 */
package kd.bos.gptas.kmbase.kmconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.common.KMConfigWriter;
import kd.bos.harness.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** KMConfigWriter.save and KMConfigReader.getSplitConfig / getBatchSplitConfig. */
class KMConfigWriterReaderTest {

    @BeforeEach
    void setUp() {
        Host.start();
    }

    @Test
    void writerCreatesWithEntityDefaultsAndReaderReadsIt() {
        // With no split config passed, the entity's defaults are written.
        KMConfigWriter.save("knl_demo", EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);

        SplitConfig config = KMConfigReader.getSplitConfig("knl_demo");
        assertEquals("knl_demo", config.getFormId());
        assertEquals(500, config.getChunkSize());
        assertEquals(50, config.getChunkover());
        // Separators are stored as literal backslash-n text, separated by commas.
        assertEquals("\\n\\n,\\n,。", config.getSeparators());
        assertEquals(EmbeddingModel.BAIDU_EMBEDDING_V1, config.getEmbeddingModel());
        assertTrue(config.isEnableVector());
        // The config gets a name even though save was given none.
        assertEquals("示例知识", QueryServiceHelper.queryOne("bos_knl_kmconfig", "name", null).getString("name"));
    }

    @Test
    void writerUpdatesTheRowAndKeepsModelWhileDataWaits() {
        KMConfigWriter.save("knl_demo", EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        // A knl_demo row left in status B stands for data that is still waiting.
        DynamicObject pending = (DynamicObject) EntityMetadataCache.getDataEntityType("knl_demo").createInstance();
        pending.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{pending});
        SplitConfig split = new SplitConfig();
        split.setChunkSize(200);
        split.setChunkover(10);
        split.setSeparators("\\n");

        // The second save passes a different model along with new split values.
        KMConfigWriter.save("knl_demo", EmbeddingModel.AZURE_EMBEDDING_ADA_002, split, null);

        // Still one row: the split values are updated, but the model stays as it was because data
        // is waiting.
        assertEquals(1, QueryServiceHelper.query("bos_knl_kmconfig", "id", null).size());
        SplitConfig config = KMConfigReader.getSplitConfig("knl_demo");
        assertEquals(200, config.getChunkSize());
        assertEquals(10, config.getChunkover());
        assertEquals(EmbeddingModel.BAIDU_EMBEDDING_V1, config.getEmbeddingModel());
    }

    @Test
    void readerRefusesEntitiesWithoutConfig() {
        // Reading before any save throws.
        assertThrows(KDBizException.class, () -> KMConfigReader.getSplitConfig("knl_demo"));
        KMConfigWriter.save("knl_demo", EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        List<String> both = Arrays.asList("knl_demo", "knl_corpus");
        // The batch fails while either entity lacks a config, and the message names the missing
        // one.
        KDBizException e = assertThrows(KDBizException.class, () -> KMConfigReader.getBatchSplitConfig(both));
        assertTrue(e.getMessage().contains("知识库knl_corpus未初始化"), e.getMessage());

        KMConfigWriter.save("knl_corpus", EmbeddingModel.AZURE_EMBEDDING_ADA_002, null, null);
        // Once both are saved, the batch returns one config per entity, each with its own model.
        List<SplitConfig> configs = KMConfigReader.getBatchSplitConfig(both);
        assertEquals(2, configs.size());
        assertTrue(configs.stream().anyMatch(c -> "knl_corpus".equals(c.getFormId())
            && c.getEmbeddingModel() == EmbeddingModel.AZURE_EMBEDDING_ADA_002));
    }
}
