/*
 * A runtime exception for system errors that keeps an int status code next to its message and
 * optional cause, read back through getCode.
 */
package cn.rallara.common.api.exception;

/**
 * 系统异常，携带状态码构建器传入的状态码
 */
public class SystemException extends RuntimeException {

    /** 状态码 */
    private final int code;

    public SystemException(int code, String message) {
        super(message);
        this.code = code;
    }

    public SystemException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
