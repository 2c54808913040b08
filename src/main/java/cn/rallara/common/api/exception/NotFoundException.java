/*
 * Unchecked exception for data that was not found, with a message and optional cause.
 */
package cn.rallara.common.api.exception;

/**
 * 数据未找到异常
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
