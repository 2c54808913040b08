/*
 * Defines error codes that carry a reason text and turns them into thrown exceptions. An
 * implementor supplies getDefCode and getReason. On every call, getCode asks
 * ExecutionHookFactory.getFirstServiceInstance for a SystemIdentifierProvider; if one is present,
 * it puts that provider's system code in front of the default code. Only the system and business
 * builders pass that code on, while the conflict, encrypt, not-found and parameter builders pass
 * only text and an optional cause.
 */
package cn.rallara.common.api.core;

import cn.rallara.common.api.exception.BusinessException;
import cn.rallara.common.api.exception.ConflictException;
import cn.rallara.common.api.exception.EncryptException;
import cn.rallara.common.api.exception.NotFoundException;
import cn.rallara.common.api.exception.ParameterException;
import cn.rallara.common.api.exception.SystemException;

import java.util.Optional;

/**
 * 状态码接口，用于状态码以及代码范围的管理
 */
public interface StatusCodeProvider {

    /**
     * 返回默认状态码，不含系统标识
     */
    int getDefCode();

    /**
     * 定义 error code, 需前缀 system id
     */
    default int getCode() {
        Optional<SystemIdentifierProvider> optionalBean = ExecutionHookFactory.getFirstServiceInstance(SystemIdentifierProvider.class);
        if (optionalBean.isPresent()) {
            var sysId = optionalBean.get().getSystemIdentifier();
            int systemCode = sysId.getCode();
            // The range 100 to 999 keeps the prefix exactly three digits wide, and a value such as
            // 99 or 1000 throws IllegalStateException instead.
            if (systemCode<=99 || systemCode>=1000) {
                throw new IllegalStateException("System code value range [100~999], code:" + systemCode);
            }
            // Example: system code 123 and default 600 format as "1230600" and parse to 1230600,
            // and default 5 gives 1230005. A negative default yields text like "123-005", which
            // Integer.parseInt rejects with NumberFormatException.
            int code = this.getDefCode();
            // 如果指定前缀，这规定code最大4位，前位不足补0
            return Integer.parseInt(String.format("%03d%04d", systemCode, code));
        } else {
            // With no provider the bare default code is returned, e.g. 600.
            return this.getDefCode();
        }

    }

    String getReason();

    /**
     * 系统错误构建器
     */
    default SystemException throwSysException() {
        // Never returns normally. The return type lets a caller write the call after throw so the
        // compiler treats the branch as ended, and this holds for every builder in this interface.
        throw new SystemException(this.getCode(), this.getReason());
    }

    /**
     * 系统错误构建器
     */
    default SystemException throwSysException(String message) {
        throw new SystemException(this.getCode(), message);
    }

    /**
     * 系统错误构建器
     */
    default SystemException throwSysException(Exception e) {
        // For example, reason "加解密操作失败" with cause message "bad key" gives "加解密操作失败(bad key)", and
        // a null cause message shows as "(null)".
        throw new SystemException(this.getCode(), this.getReason()+"("+e.getMessage()+")", e);
    }

    /**
     * 业务错误构建器
     */
    default BusinessException throwBizException() {
        throw new BusinessException(this.getCode(), this.getReason());
    }

    /**
     * 业务错误构建器
     */
    default BusinessException throwBizException(String message) {
        throw new BusinessException(this.getCode(), message);
    }

    /**
     * 业务错误构建器
     */
    default BusinessException throwBizException(Exception e) {
        throw new BusinessException(this.getCode(), this.getReason(), e);
    }

    /**
     * 冲突错误构建器
     */
    default ConflictException throwConflictException() {
        throw new ConflictException(this.getReason());
    }

    /**
     * 冲突错误构建器
     */
    default ConflictException throwConflictException(String message) {
        throw new ConflictException(message);
    }

    /**
     * 冲突错误构建器
     */
    default ConflictException throwConflictException(Exception e) {
        throw new ConflictException(this.getReason(), e);
    }

    /**
     * 加解密错误构建器
     */
    default EncryptException throwEncryptException() {
        throw new EncryptException(this.getReason());
    }

    /**
     * 加解密错误构建器
     */
    default EncryptException throwEncryptException(String message, Throwable ex) {
        throw new EncryptException(message, ex);
    }

    /**
     * 数据未找到错误构建器
     */
    default NotFoundException throwNotFoundException() {
        throw new NotFoundException(this.getReason());
    }

    /**
     * 数据未找到错误构建器
     */
    default NotFoundException throwNotFoundException(String message) {
        throw new NotFoundException(message);
    }

    /**
     * 数据未找到错误构建器
     */
    default NotFoundException throwNotFoundException(Exception e) {
        throw new NotFoundException(this.getReason(), e);
    }

    /**
     * 参数错误构建器
     */
    default ParameterException throwParameterException(String message) {
        throw new ParameterException(message);
    }
}
