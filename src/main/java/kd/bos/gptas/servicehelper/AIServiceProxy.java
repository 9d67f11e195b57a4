package kd.bos.gptas.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AI 服务调用代理
 */
public class AIServiceProxy {

    private static final String CLOUD_AI = "ai";
    private static final String APP_AICC = "aicc";

    private AIServiceProxy() {
    }

    /**
     * 调用 AI 服务（ai/aicc）的方法
     *
     * @param serviceName 服务名，如 AiccService
     * @param methodName  方法名
     * @param args        参数
     * @return 方法返回值
     */
    public static Object invokeAICCServiceMethod(String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService(CLOUD_AI, APP_AICC, serviceName, methodName, args);
    }
}
