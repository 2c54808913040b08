/*
 * Encrypts and decrypts strings and byte arrays with AES under one key fixed at construction. The
 * constructor builds one encrypt Cipher and one decrypt Cipher and keeps them for every later
 * call. doFinal returns each cipher to its initialized state, so the same instance serves the next
 * call. The string methods convert through UTF-8 and Base64 around the byte operations, while the
 * byte methods return raw cipher output.
 */
package cn.rallara.common.api.crypto;

import cn.rallara.common.api.exception.EncryptException;
import cn.rallara.common.api.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密实现, 加解密使用不同的cipher
 */
public class AESEncryption implements Encryption {

    /** 加密Cipher */
    private Cipher encodeCipher;

    /** 解密Cipher */
    private Cipher decodeCipher;

    /**
     * A text key is first passed through CommonUtils.calcMD5AsBytes over its UTF-8 bytes, so key
     * strings of any length become the byte key handed to the other constructor.
     */
    public AESEncryption(String key) throws EncryptException {
        this(CommonUtils.calcMD5AsBytes(key, StandardCharsets.UTF_8));
    }

    /**
     * A byte key whose length AES rejects makes Cipher.init throw InvalidKeyException, which
     * surfaces as EncryptException; a null key fails earlier with NullPointerException.
     */
    public AESEncryption(byte[] byteKeys) throws EncryptException {
        Objects.requireNonNull(byteKeys, "key can not be null");
        try {
            var secretKey = new SecretKeySpec(byteKeys, "AES");
            this.encodeCipher = initCipher(secretKey, Cipher.ENCRYPT_MODE);
            this.decodeCipher = initCipher(secretKey, Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            throw new EncryptException("AESEncryption.init() error", e);
        }
    }

    private Cipher initCipher(SecretKey secretKey, int cipherMode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // The transformation names only the algorithm, so mode and padding are the provider's
        // defaults for AES, and no IV is supplied to init.
        var cipher = Cipher.getInstance("AES");
        cipher.init(cipherMode, secretKey);
        return cipher;
    }

    /**
     * 加密
     *
     * @param plainText 原始文本
     * @return 密文字符串
     */
    public String encryptToBase64(String plainText) throws EncryptException {
        try {
            // Null text passes through as null rather than failing, and decryptFromBase64 does the
            // same for a null cipher text.
            if (plainText == null) {
                return null;
            }
            // 将待加密的文本转换为字节数组
            var byteValue = plainText.getBytes(StandardCharsets.UTF_8);
            // 使用Cipher加密文本
            byte[] cipherText = encodeCipher.doFinal(byteValue);
            // 使用Base64编码后返回密文字符串
            return Base64.getEncoder().encodeToString(cipherText);
        } catch (Exception e) {
            throw new EncryptException("encryptToBase64 error", e);
        }
    }

    public byte[] encrypt(byte[] plainData) throws EncryptException {
        try {
            // 使用Cipher加密文本
            return encodeCipher.doFinal(plainData);
        } catch (Exception e) {
            throw new EncryptException("encrypt error", e);
        }
    }

    /**
     * 解密
     *
     * @param cipherText 密文字符串
     * @return 原始文本
     */
    public String decryptFromBase64(String cipherText) throws EncryptException {
        try {
            if (cipherText == null) {
                return null;
            }
            // 使用Base64解码密文字符串
            var byteValue = Base64.getDecoder().decode(cipherText);
            // 使用Cipher解密文本
            byte[] plainText = decodeCipher.doFinal(byteValue);
            // 将解密后的文本转换为字符串并返回
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Malformed Base64, a wrong key or damaged data all end up here and are rethrown with
            // the original cause attached.
            throw new EncryptException("decryptFromBase64 error", e);
        }
    }

    public byte[] decrypt(byte[] cipherData) throws EncryptException {
        try {
            return decodeCipher.doFinal(cipherData);
        } catch (Exception e) {
            throw new EncryptException("decrypt error", e);
        }
    }

}
