/*
 * Enumerates system status codes, each pairing a numeric code with a reason message exposed
 * through StatusCodeProvider; loading the enum registers a hook and validates its codes.
 */
package cn.rallara.common.api.core;

import cn.rallara.common.api.utils.CommonUtils;

public enum SystemCode implements StatusCodeProvider {
    ENCRYPTION_FAILED(600, "加解密操作失败"),
    ;

    // Registers the system identifier hook and checks the declared status codes
    static {
        ExecutionHookFactory.register(SystemIdentifierProvider.class);
        // Runs after every constant is constructed, because enum constants initialize before the
        // static block, so the check sees all declared codes.
        CommonUtils.assertStatusCode(SystemCode.class);
    }

    private final int defCode;

    private final String reason;

    SystemCode(int defCode, String reason) {
        this.defCode = defCode;
        this.reason = reason;
    }

    @Override
    public int getDefCode() {
        return defCode;
    }

    @Override
    public String getReason() {
        return reason;
    }
}
