/*
 * Encrypts with AES/CBC/PKCS5Padding, drawing a fresh random 16-byte IV from a shared SecureRandom
 * on each call and prepending it to the ciphertext, so the output is the IV followed by the cipher
 * blocks. Decryption splits that layout apart and reuses the stored IV. Only the derived key bytes
 * are kept, and each encrypt or decrypt builds a new key spec and Cipher, so no cipher state
 * carries between calls. The Base64 string methods wrap the byte methods, and null input returns
 * null.
 */
package cn.rallara.common.api.crypto;

import cn.rallara.common.api.exception.EncryptException;
import cn.rallara.common.api.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 较为安全的加密实现, 每次加密时都重新随机生成IV并保存到密文开头部分, 解密时再从内容中截取
 */
public class AESWithIVEncryption implements Encryption {

    /**
     * Serves as both the IV length and the cipher block size, so encrypt and decrypt agree that
     * the first 16 bytes of the output are the IV.
     */
    private static final int AES_BLOCK_SIZE = 16;

    /**
     * Shared by all instances, so every IV comes from one generator.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final byte[] byteKeys;

    public AESWithIVEncryption(String key) throws EncryptException {
        Objects.requireNonNull(key, "key can not be null");
        // Only the key derivation runs here, so a key that AES would reject is not detected until
        // the first encrypt or decrypt.
        this.byteKeys = generateKeyBytes(key);
    }

    private byte[] generateKeyBytes(String key) throws EncryptException {
        try {
            return CommonUtils.calcMD5AsBytes(key, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new EncryptException("generateKeyBytes() error", e);
        }
    }

    private Cipher initCipher(SecretKey secretKey, int cipherMode, IvParameterSpec iv) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(cipherMode, secretKey, iv);
        return cipher;
    }

    private IvParameterSpec generateRandomIV() {
        byte[] randomIV = new byte[AES_BLOCK_SIZE];
        SECURE_RANDOM.nextBytes(randomIV);
        return new IvParameterSpec(randomIV);
    }

    /**
     * 加密
     *
     * @param plainText 原始文本
     * @return 密文字符串
     * @throws EncryptException 加解密异常
     */
    @Override
    public String encryptToBase64(String plainText) throws EncryptException {
        if(plainText == null) {
            return null;
        }
        try {
            byte[] plainData = plainText.getBytes(StandardCharsets.UTF_8);
            byte[] encryptedData = this.encrypt(plainData);
            // For example, 32 output bytes encode to 44 Base64 characters.
            return Base64.getEncoder().encodeToString(encryptedData);
        } catch (Exception e) {
            throw new EncryptException("encryptToBase64()", e);
        }
    }

    /**
     * 加密
     *
     * @param plainData 原始字节数据
     * @return 密文字节数据
     * @throws EncryptException 加解密异常
     */
    @Override
    public byte[] encrypt(byte[] plainData) throws EncryptException {
        if(plainData == null) {
            return null;
        }
        try {
            IvParameterSpec newIv = generateRandomIV();
            SecretKey secretKey = new SecretKeySpec(byteKeys, "AES");
            Cipher encodeCipher = initCipher(secretKey, Cipher.ENCRYPT_MODE, newIv);
            byte[] cipherText = encodeCipher.doFinal(plainData);
            // Worked example: 5 plaintext bytes pad to one 16-byte block, giving 16 + 16 = 32
            // bytes in total. A 16-byte plaintext gains a full padding block, giving 16 + 32 = 48.
            byte[] combined = new byte[AES_BLOCK_SIZE + cipherText.length];
            System.arraycopy(newIv.getIV(), 0, combined, 0, AES_BLOCK_SIZE);
            System.arraycopy(cipherText, 0, combined, AES_BLOCK_SIZE, cipherText.length);
            return combined;
        } catch (Exception e) {
            throw new EncryptException("encrypt() error", e);
        }
    }

    /**
     * 解密
     *
     * @param cipherText 密文字符串
     * @return 原始文本信息
     * @throws EncryptException 加解密异常
     */
    @Override
    public String decryptFromBase64(String cipherText) throws EncryptException {
        if(cipherText == null) {
            return null;
        }
        try {
            byte[] combined = Base64.getDecoder().decode(cipherText);
            // Decrypted bytes are read as UTF-8, matching the encoding used by encryptToBase64.
            return new String(this.decrypt(combined), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new EncryptException("decryptFromBase64('" + cipherText + "')", e);
        }
    }

    /**
     * 解密
     *
     * @param cipherData 密文字节数据
     * @return 原始字节数据
     * @throws EncryptException 加解密异常
     */
    @Override
    public byte[] decrypt(byte[] cipherData) throws EncryptException {
        if(cipherData == null) {
            return null;
        }
        try {
            byte[] ivBytes = new byte[AES_BLOCK_SIZE];
            // Input shorter than 16 bytes makes this length negative, so the allocation throws and
            // the catch wraps it as EncryptException. With the wrong key, doFinal may fail on
            // padding or may return wrong bytes.
            byte[] cipherBytes = new byte[cipherData.length - AES_BLOCK_SIZE];
            System.arraycopy(cipherData, 0, ivBytes, 0, AES_BLOCK_SIZE);
            System.arraycopy(cipherData, AES_BLOCK_SIZE, cipherBytes, 0, cipherBytes.length);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKey secretKey = new SecretKeySpec(byteKeys, "AES");
            Cipher decodeCipher = initCipher(secretKey, Cipher.DECRYPT_MODE, iv);
            return decodeCipher.doFinal(cipherBytes);
        } catch (Exception e) {
            throw new EncryptException("decrypt() error", e);
        }
    }
}
