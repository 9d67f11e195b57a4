package kd.bos.gptas.common.vectordb.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;

/**
 * A vector database holding the chunks of one embedding model.
 */
public interface VectorStoreService {

    boolean supportVector();

    boolean supportFullText();

    /**
     * Stores each chunk with the vector at the same index; a chunk with an id already stored replaces it.
     */
    void insert(List<Chunk> chunks, List<List<Double>> vectors);

    /**
     * Nearest chunks of the given entities, best first. Null knowledgeIds or chunkIds mean no restriction.
     */
    List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, List<Long> chunkIds,
                              List<Double> vector, int topK);

    /**
     * Removes the entity's chunks whose id or knowledge id is in ids.
     */
    void delete(String entityNumber, List<Long> ids);

    /**
     * One page of the entity's stored chunks as parallel lists under "id" and "knowledgeId".
     */
    Map<String, List<?>> query(String entityNumber, Map<String, Object> filter, int offset, int limit);
}
