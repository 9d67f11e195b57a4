/*
 * Builds image addresses from a relative path, optionally prefixed with the context address read
 * from a system property on each call.
 */
package kd.bos.gptas.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 前端页面资源地址工具
 */
public class IFrameUtil {

    /**
     * 系统属性：前端访问的上下文地址，如 http://host:port/ierp
     */
    private static final String PROP_CONTEXT_URL = "domain.contextUrl";

    private IFrameUtil() {
    }

    /**
     * 生成图片地址
     *
     * @param path        图片的相对路径，如 /images/pc/other/a.png
     * @param withContext 是否加上前端访问的上下文地址
     * @return 图片地址
     */
    public static String buildImageUrl(String path, boolean withContext) {
        // The leading slash is added when missing, so "images/a.png" and "/images/a.png" both
        // become "/images/a.png".
        String relativePath = path.startsWith("/") ? path : "/" + path;
        String contextUrl = System.getProperty(PROP_CONTEXT_URL);
        if (!withContext || StringUtils.isBlank(contextUrl)) {
            return relativePath;
        }
        // The trailing slash on the context is dropped before joining, so no double slash appears.
        return StringUtils.removeEnd(contextUrl.trim(), "/") + relativePath;
    }
}
