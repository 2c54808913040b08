/*
 * Unchecked exception for encryption or decryption failures, with a message and optional cause.
 */
package cn.rallara.common.api.exception;

/**
 * 加解密异常
 */
public class EncryptException extends RuntimeException {

    public EncryptException(String message) {
        super(message);
    }

    public EncryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
