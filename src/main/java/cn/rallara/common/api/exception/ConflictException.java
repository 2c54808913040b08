/*
 * Unchecked conflict exception with a message and optional cause but no status code.
 */
package cn.rallara.common.api.exception;

/**
 * 冲突异常
 */
public class ConflictException extends RuntimeException {

    public ConflictException(String message) {
        super(message);
    }

    public ConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
