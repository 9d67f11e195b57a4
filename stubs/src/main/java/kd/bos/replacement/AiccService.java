// Replacement for the AI service: model lists from a settings file, hashed n-gram embeddings, n-gram overlap rerank.
package kd.bos.replacement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.api.vector.EmbeddingModel;

public class AiccService {

    private final JSONObject settings = Replacements.readJson("ai-service.json");

    /** Embedding-model service instances; the filter arguments are not used. */
    public List<Map<String, Object>> queryInstance(Object appId, Object serviceType, Object filter) {
        return list("instances");
    }

    public List<Map<String, Object>> getRerankList() {
        return list("rerankModels");
    }

    /** One normalised vector per text: character 1..3-grams hashed into the model's dimension. */
    public List<List<Double>> getEmbeddings(String modelName, List<String> texts) {
        int dimension = Enum.valueOf(EmbeddingModel.class, modelName).getDimension();
        List<List<Double>> vectors = new ArrayList<>(texts.size());
        for (String text : texts) {
            double[] v = new double[dimension];
            for (int n = 1; n <= 3; n++) {
                for (String gram : grams(text, n)) {
                    int h = mix(gram.hashCode() * 31 + n);
                    v[Math.floorMod(h, dimension)] += h < 0 ? -n : n;
                }
            }
            double norm = 0;
            for (double x : v) {
                norm += x * x;
            }
            norm = Math.sqrt(norm);
            List<Double> vector = new ArrayList<>(dimension);
            for (double x : v) {
                vector.add(norm == 0 ? 0D : x / norm);
            }
            vectors.add(vector);
        }
        return vectors;
    }

    /** Share of the query's character bigrams found in each text (0..1, higher = more relevant). */
    public List<Double> rerank(String rerankNumber, String query, List<String> texts) {
        if (list("rerankModels").stream().noneMatch(m -> rerankNumber.equals(m.get("number")))) {
            throw new IllegalArgumentException("Unknown rerank model: " + rerankNumber);
        }
        Set<String> wanted = new HashSet<>(grams(query, 2));
        List<Double> scores = new ArrayList<>(texts.size());
        for (String text : texts) {
            Set<String> found = new HashSet<>(grams(text, 2));
            found.retainAll(wanted);
            scores.add(wanted.isEmpty() ? 0D : (double) found.size() / wanted.size());
        }
        return scores;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Object item : settings.getJSONArray(key)) {
            copy.add(new LinkedHashMap<>((Map<String, Object>) item));
        }
        return copy;
    }

    /** Lower-cased n-grams of the text with runs of white space as one blank; a text shorter than n is one gram. */
    static List<String> grams(String text, int n) {
        String s = text == null ? "" : text.toLowerCase().replaceAll("\\s+", " ").trim();
        List<String> grams = new ArrayList<>();
        for (int i = 0; i + n <= s.length(); i++) {
            grams.add(s.substring(i, i + n));
        }
        if (grams.isEmpty() && !s.isEmpty()) {
            grams.add(s);
        }
        return grams;
    }

    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        return h ^ (h >>> 16);
    }
}
