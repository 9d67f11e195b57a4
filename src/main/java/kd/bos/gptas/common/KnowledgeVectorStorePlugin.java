/*
 * Fills in chunk details from knowledge records before the chunks are written to the vector store.
 * Chunks are grouped by entity code, and one query per entity loads every referenced knowledge
 * record along with its segment rows. The results fill knowledgeName and extendContent only where
 * they are null. chunkSeq is always overwritten for chunks whose id matches a segment row.
 */
package kd.bos.gptas.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识向量库插件：写入前从知识单据补全分段的知识名称、分段序号和扩展内容
 */
public class KnowledgeVectorStorePlugin implements VectorStorePlugin {

    private static final String SEGMENT_ID = "segmententity.id";
    private static final String SEGMENT_SEQ = "segmententity.seq";
    private static final String SEGMENT_EXTEND = "segmententity.extendcontent_tag";
    /**
     * The loop below expects each returned row to carry the knowledge id and name together with
     * one segment's id, seq and extended content.
     */
    private static final String FIELDS = String.join(",", "id", "name", SEGMENT_ID, SEGMENT_SEQ, SEGMENT_EXTEND);

    @Override
    public void beforeInsert(List<Chunk> chunks) {
        Map<String, List<Chunk>> chunksByEntity = chunks.stream()
                .filter(chunk -> chunk.getEntityId() != null && chunk.getKnowledgeId() != null)
                .collect(Collectors.groupingBy(Chunk::getEntityId));
        for (Map.Entry<String, List<Chunk>> entry : chunksByEntity.entrySet()) {
            // distinct keeps the in-filter short when many chunks share one knowledge record.
            List<Long> knowledgeIds = entry.getValue().stream().map(Chunk::getKnowledgeId).distinct().collect(Collectors.toList());
            Map<Long, String> names = new HashMap<>(knowledgeIds.size());
            Map<Long, DynamicObject> segments = new HashMap<>(entry.getValue().size());
            for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), FIELDS, new QFilter[]{new QFilter("id", "in", knowledgeIds)})) {
                // Several rows for the same knowledge id simply overwrite the same name entry.
                names.put(row.getLong("id"), toText(row.get("name")));
                segments.put(row.getLong(SEGMENT_ID), row);
            }
            for (Chunk chunk : entry.getValue()) {
                if (chunk.getKnowledgeName() == null) {
                    chunk.setKnowledgeName(names.get(chunk.getKnowledgeId()));
                }
                // Lookup by chunk id. A chunk whose id matches no segment row keeps its current
                // seq and extended content.
                DynamicObject segment = segments.get(chunk.getId());
                if (segment != null) {
                    chunk.setChunkSeq(segment.getInt(SEGMENT_SEQ));
                    if (chunk.getExtendContent() == null) {
                        chunk.setExtendContent(segment.getString(SEGMENT_EXTEND));
                    }
                }
            }
        }
    }

    /**
     * Localized names resolve through getLocaleValue; other values use toString, and null stays
     * null.
     */
    private static String toText(Object name) {
        if (name instanceof ILocaleString) {
            return ((ILocaleString) name).getLocaleValue();
        }
        return name == null ? null : name.toString();
    }
}
