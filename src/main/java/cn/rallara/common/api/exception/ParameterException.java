/*
 * Unchecked parameter exception that takes only a message, no cause.
 */
package cn.rallara.common.api.exception;

/**
 * 参数异常
 */
public class ParameterException extends RuntimeException {

    public ParameterException(String message) {
        super(message);
    }
}
