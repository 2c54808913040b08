/*
 * Shared status codes 600 to 602 for encryption, parameter and expression failures; with system
 * code 123, INVALID_PARAMETER.getCode() yields 1230601.
 */
package cn.rallara.common.api.core;

import cn.rallara.common.api.utils.CommonUtils;

public enum SystemErrorCode implements StatusCodeProvider{
    ENCRYPTION_FAILED(600, "加解密操作失败"),
    INVALID_PARAMETER(601, "参数错误"),
    EXPRESSION_PARSE_FAILED(602, "表达式解析失败");

    private final int code;
    private final String reason;

    static {
        // Runs after all three constants are constructed, as enum static initializers do.
        ExecutionHookFactory.register(SystemIdentifierProvider.class);
        CommonUtils.assertStatusCode(SystemErrorCode.class);
    }

    SystemErrorCode(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getDefCode() {
        return this.code;
    }

    public String getReason() {
        return this.reason;
    }

}
