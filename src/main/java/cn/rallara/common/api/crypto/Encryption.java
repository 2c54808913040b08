package cn.rallara.common.api.crypto;

import cn.rallara.common.api.exception.EncryptException;

/**
 * 加密信息
 */
public interface Encryption {

    /**
     * 加密
     * @param plainText 原文
     * @return String
     */
    String encryptToBase64(String plainText) throws EncryptException;

    /**
     * 加密
     * @param plainData 原文字节数据
     * @return byte[]
     */
    byte[] encrypt(byte[] plainData) throws EncryptException;

    /**
     * 解密
     * @param cipherText 密文
     * @return String
     */
    String decryptFromBase64(String cipherText) throws EncryptException;

    /**
     * 解密
     * @param cipherData 密文字节数据
     * @return byte[]
     */
    byte[] decrypt(byte[] cipherData) throws EncryptException;
}
