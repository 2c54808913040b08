/*
 * Static helpers for DES/ECB/PKCS5Padding encryption with a string key, building a new Cipher on
 * every call, with the string variants adding UTF-8 and Base64 on top of the byte methods. Errors
 * are not wrapped: every public method declares Exception and lets the JCE exceptions pass
 * through.
 */
package cn.rallara.common.api.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtil {

    private static final String  ALGORITHM  = "DES/ECB/PKCS5Padding";
    private static final String  DES_ALGORITHM  = "DES";

    /**
     * 明文加密
     * @param plainText 明文字节数组
     * @param desKey des加密密钥
     * @return 密文字节数组
     */
    public static byte[] encrypt(byte[] plainText, String desKey) throws Exception {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, desKey);
        // DES works on 8-byte blocks, so 5 bytes of input yield 8 bytes of output, and 8 bytes
        // yield 16 because a full padding block is added.
        return cipher.doFinal(plainText);
    }

    /**
     * 明文加密
     * @param plainText 明文字符串
     * @param desKey des加密密钥
     * @return 密文字符串-base64
     */
    public static String encryptAsBase64(String plainText, String desKey) throws Exception {
        byte[] ciphertext =  encrypt(plainText.getBytes(StandardCharsets.UTF_8), desKey);
        // An 8-byte ciphertext becomes a 12-character Base64 string.
        return Base64.getEncoder().encodeToString(ciphertext);
    }

    /**
     * 解密
     * @param ciphertext 密文字节数组
     * @param desKey des加密密钥
     * @return 解密后的数据
     */
    public static byte[] decrypt(byte[] ciphertext, String desKey) throws Exception{
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, desKey);
        return cipher.doFinal(ciphertext);
    }

    /**
     * 解密
     * @param cipherBase64 密文字符串-base64
     * @param desKey des加密密钥
     * @return 明文字符串
     */
    public static String decryptToString(String cipherBase64, String desKey) throws Exception {
        byte[] cipher = Base64.getDecoder().decode(cipherBase64);
        byte[] decryptedData = decrypt(cipher, desKey);
        return new String(decryptedData, StandardCharsets.UTF_8);
    }

    private static Cipher createCipher(int mode, String desKey) throws Exception {
        // 创建密钥对象
        byte[] rawKeyData = desKey.getBytes();
        // The key string becomes bytes in the platform default charset. DESKeySpec uses the first
        // 8 bytes and throws InvalidKeyException when fewer than 8 are given, so a key like "abc"
        // fails.
        DESKeySpec dks = new DESKeySpec(rawKeyData);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
        SecretKey key = keyFactory.generateSecret(dks);
        // 创建一个随机数源
        SecureRandom secureRandom = new SecureRandom();
        // 创建Cipher对象，指定算法和工作模式
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // 初始化Cipher
        cipher.init(mode, key, secureRandom);
        return cipher;
    }
}
