/*
 * Orders chunks or search results by relevance to a query, using a rerank model called through the
 * AI service proxy. Both public methods first call score, which sends the chunk texts in order and
 * expects one score back per text. topIndexes then sorts the positions by descending score and
 * keeps at most topK of them. rerank wraps each chosen chunk with its score, while
 * rerankSearchResults reorders the given VectorResult objects and renumbers their rank.
 */
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.servicehelper.AIServiceProxy;

import org.apache.commons.lang3.StringUtils;

/**
 * 重排服务：由 AI 服务的重排模型计算问题与文本的相关度
 */
public class RerankService {

    private final String rerankNumber;

    private RerankService(String rerankNumber) {
        this.rerankNumber = rerankNumber;
    }

    /**
     * @param rerankNumber 重排模型编码
     */
    public static RerankService create(String rerankNumber) {
        return new RerankService(rerankNumber);
    }

    /**
     * 按相关度从高到低返回前 topK 个分段
     */
    public List<RerankResult> rerank(String query, List<Chunk> chunks, int topK) {
        List<Double> scores = score(query, chunks);
        return topIndexes(scores, topK).stream()
                .map(i -> new RerankResult(chunks.get(i), scores.get(i)))
                .collect(Collectors.toList());
    }

    /**
     * 按相关度重排检索结果，返回前 topK 个，排名重新从 1 开始；结果保留原向量得分
     */
    public List<VectorResult> rerankSearchResults(String query, List<VectorResult> vectorResults, int topK) {
        List<Double> scores = score(query, vectorResults.stream().map(VectorResult::getChunk).collect(Collectors.toList()));
        List<VectorResult> results = new ArrayList<>();
        for (Integer index : topIndexes(scores, topK)) {
            VectorResult result = vectorResults.get(index);
            // Rank is written onto the caller's own VectorResult objects, numbered 1, 2, 3 in
            // descending score order.
            result.setRank(results.size() + 1);
            results.add(result);
        }
        return results;
    }

    private static List<Integer> topIndexes(List<Double> scores, int topK) {
        // Example: scores [0.2, 0.9, 0.5] with topK 2 give indexes [1, 2]. A negative topK is
        // clamped to 0 and gives an empty list, and a stable sort keeps tied scores in input
        // order.
        return IntStream.range(0, scores.size()).boxed()
                .sorted(Comparator.<Integer, Double>comparing(scores::get).reversed())
                .limit(Math.max(topK, 0))
                .collect(Collectors.toList());
    }

    private List<Double> score(String query, List<Chunk> chunks) {
        // Null content is sent as an empty string, so the text list keeps the same length and
        // order as the chunks.
        List<String> texts = chunks.stream().map(chunk -> StringUtils.defaultString(chunk.getContent())).collect(Collectors.toList());
        // With no texts, the model is not called at all.
        if (texts.isEmpty()) {
            return new ArrayList<>(0);
        }
        @SuppressWarnings("unchecked")
        List<Number> scores = (List<Number>) AIServiceProxy.invokeAICCServiceMethod("AiccService", "rerank", rerankNumber, query, texts);
        // A missing or wrongly sized reply would pair scores with the wrong chunks, so it raises a
        // business exception that names the model.
        if (scores == null || scores.size() != texts.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("重排模型%s返回的结果数量不正确。", "RerankService_0", "bos-gptas-common"), rerankNumber));
        }
        return scores.stream().map(Number::doubleValue).collect(Collectors.toList());
    }
}
