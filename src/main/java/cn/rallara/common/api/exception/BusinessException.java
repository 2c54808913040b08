/*
 * A runtime exception that keeps an int status code next to its message and optional cause;
 * getCode returns the value given at construction.
 */
package cn.rallara.common.api.exception;

/**
 * 业务异常，携带状态码构建器传入的状态码
 */
public class BusinessException extends RuntimeException {

    /** 状态码 */
    private final int code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BusinessException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
