/*
 * Supplies the system name and the three-digit code that StatusCodeProvider.getCode puts before
 * each default error code.
 */
package cn.rallara.common.api.core;

/**
 * 系统标识的获取
 */
public interface SystemIdentifierProvider {

    /**
     * 获取系统标识
     */
    SystemIdentifier getSystemIdentifier();

    interface SystemIdentifier {
        /**
         * 应用系统名称
         */
        String getSystemName();

        /**
         * 返回系统errorCode的前缀，占3位
         */
        int getCode();
    }
}
