// Stand-in for the host platform: app parameters (set through the stand-in).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMETERS = new HashMap<>();

    /** The parameters of the app (a copy; empty when none were set). */
    public static synchronized Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> values = PARAMETERS.get(appParam.getAppId());
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }

    /** Stand-in only: sets one parameter of the app. */
    public static synchronized void setAppParameter(String appId, String key, Object value) {
        PARAMETERS.computeIfAbsent(appId, k -> new HashMap<>()).put(key, value);
    }

    /** Stand-in only: removes all parameters (StubStore.reset calls it). */
    public static synchronized void clear() {
        PARAMETERS.clear();
    }
}
