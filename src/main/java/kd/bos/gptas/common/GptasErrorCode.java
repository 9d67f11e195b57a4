/*
 * Error codes for this module. toErrorCode builds a platform ErrorCode, passing the stored text,
 * the resource key and the bos-gptas-common system type to ResManager.loadKDString on every call.
 */
package kd.bos.gptas.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 错误码
 */
public enum GptasErrorCode {

    VECTOR_STORE_WRITE_ERROR("gptas.vector.store.write", "向量库写入失败。", "GptasErrorCode_0");

    private static final String SYSTEM_TYPE = "bos-gptas-common";

    private final String code;

    private final String message;

    private final String resourceKey;

    GptasErrorCode(String code, String message, String resourceKey) {
        this.code = code;
        this.message = message;
        this.resourceKey = resourceKey;
    }

    public ErrorCode toErrorCode() {
        return new ErrorCode(code, ResManager.loadKDString(message, resourceKey, SYSTEM_TYPE));
    }
}
