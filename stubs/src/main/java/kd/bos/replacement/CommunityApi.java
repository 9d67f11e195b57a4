// Replacement for the community knowledge API: signed GET of article pages from a data file, filtered by series, domain and audited window.
package kd.bos.replacement;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.param.AppParam;
import kd.bos.gptas.community.article.handler.CloudAPIHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

public class CommunityApi implements HttpClientUtils.Handler {

    static final String HOST = "api.vendor.example";
    private static final String PATH = "/knowledge/productKnowledge";

    private final JSONArray articles = Replacements.readJson("community-articles.json").getJSONArray("articles");

    /** Audits one more article now, as the community does between two syncs. */
    public void audit(JSONObject article) {
        article.put("auditedAt", System.currentTimeMillis());
        articles.add(article);
    }

    @Override
    public String handle(String url, Map<String, String> headers) {
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        int queryStart = url.indexOf('?');
        String path = queryStart < 0 ? url.substring(pathStart) : url.substring(pathStart, queryStart);
        String query = queryStart < 0 ? "" : url.substring(queryStart + 1);
        if (!PATH.equals(path)) {
            throw new IllegalStateException("HTTP 404: " + path);
        }
        checkSignature(path, query, headers);
        Map<String, String> params = params(query);
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "50"));
        List<Object> matching = new ArrayList<>();
        for (Object item : articles) {
            JSONObject article = (JSONObject) item;
            if (article.getString("series_code").equals(params.get("series_code"))
                    && (!params.containsKey("domain") || article.getString("domain").equals(params.get("domain")))
                    && inWindow(article.getLongValue("auditedAt"), params)) {
                matching.add(article);
            }
        }
        int totalPages = (matching.size() + pageSize - 1) / pageSize;
        int from = Math.min((page - 1) * pageSize, matching.size());
        JSONObject result = new JSONObject(true);
        result.put("content", matching.subList(from, Math.min(from + pageSize, matching.size())));
        result.put("totalPages", totalPages);
        result.put("number", page);
        result.put("last", page >= totalPages);
        return result.toJSONString();
    }

    private static boolean inWindow(long auditedAt, Map<String, String> params) {
        return (!params.containsKey("auditedAtStart") || auditedAt >= Long.parseLong(params.get("auditedAtStart")))
                && (!params.containsKey("auditedAtEnd") || auditedAt <= Long.parseLong(params.get("auditedAtEnd")));
    }

    /** HMAC signature over method, path, query and the signed headers, keyed with the client's sign key. */
    private static void checkSignature(String path, String query, Map<String, String> headers) {
        AppParam appParam = new AppParam();
        appParam.setAppId("3V/T0S8J3=5O");
        appParam.setOrgId(RequestContext.get().getOrgId());
        appParam.setViewType("15");
        Object stored = SystemParamServiceHelper.loadAppParameterFromCache(appParam).get("signkey");
        String signed = headers.get("X-Api-Signature");
        try {
            if (stored == null || stored.toString().length() <= 7 || signed == null || !signed.equals(new CloudAPIHelper()
                    .getSignStr("get", path, query, headers.get("X-Api-SignHeaders"), headers, Encrypters.decode(stored.toString().substring(7))))) {
                throw new IllegalStateException("HTTP 401: bad signature");
            }
        } catch (java.security.GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException("HTTP 401: " + e.getMessage(), e);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        try {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }
}
