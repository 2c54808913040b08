/*
 * Tests the three ciphers: AESEncryption with string or raw-byte keys, AESWithIVEncryption whose
 * output changes on each call, and the DES helpers in CryptoUtil. The cases check round trips,
 * null passing through as null, and EncryptException on a wrong key, a bad key length or damaged
 * input.
 */
package cn.rallara.common.api.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.rallara.common.api.exception.EncryptException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EncryptionTest {

    private static final String TEXT = "hello, 世界";

    @Test
    void aesStringKeyIsItsMd5AndRoundTrips() throws Exception {
        var aes = new AESEncryption("secret");
        // The string-key constructor must derive the same 16-byte key as MD5 of the UTF-8 bytes,
        // so ciphertext from either object decrypts with the other.
        var md5Key = MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8));
        var byteKeyAes = new AESEncryption(md5Key);

        assertEquals(TEXT, byteKeyAes.decryptFromBase64(aes.encryptToBase64(TEXT)));
        byte[] data = {0, 1, 2, (byte) 255};
        assertArrayEquals(data, aes.decrypt(byteKeyAes.encrypt(data)));
        assertNull(aes.encryptToBase64(null));
        assertNull(aes.decryptFromBase64(null));
    }

    @Test
    void aesWrongKeyOrBadKeyFails() {
        String cipher = new AESEncryption("secret").encryptToBase64(TEXT);
        assertThrows(EncryptException.class, () -> new AESEncryption("other").decryptFromBase64(cipher));
        // 5 bytes is not an AES key length (16, 24 or 32), so the constructor itself must fail.
        assertThrows(EncryptException.class, () -> new AESEncryption(new byte[5]));
    }

    @Test
    void aesWithIvRoundTripsWithAFreshIvEachTime() {
        var aes = new AESWithIVEncryption("secret");
        String first = aes.encryptToBase64(TEXT);
        // Two encryptions of the same text differ, so a new IV is drawn each time, yet a separate
        // instance with the same password still decrypts.
        assertNotEquals(first, aes.encryptToBase64(TEXT));
        assertEquals(TEXT, new AESWithIVEncryption("secret").decryptFromBase64(first));

        byte[] data = {0, 1, 2, (byte) 255};
        byte[] cipher = aes.encrypt(data);
        // The expected 32 matches a 16-byte IV carried with one padded 16-byte block for the 4
        // input bytes.
        assertEquals(32, cipher.length);
        assertArrayEquals(data, aes.decrypt(cipher));
        assertNull(aes.encryptToBase64(null));
        assertNull(aes.encrypt(null));
        assertNull(aes.decryptFromBase64(null));
        assertNull(aes.decrypt(null));
    }

    @Test
    void aesWithIvDamagedCipherFails() {
        var aes = new AESWithIVEncryption("secret");
        byte[] cipher = aes.encrypt(TEXT.getBytes(StandardCharsets.UTF_8));
        // Dropping the last byte breaks block alignment, 3 bytes cannot even hold an IV, and the
        // string is not Base64; each must surface as EncryptException.
        assertThrows(EncryptException.class, () -> aes.decrypt(Arrays.copyOf(cipher, cipher.length - 1)));
        assertThrows(EncryptException.class, () -> aes.decrypt(new byte[3]));
        assertThrows(EncryptException.class, () -> aes.decryptFromBase64("not base64!"));
    }

    @Test
    void desRoundTrips() throws Exception {
        // Eight-character keys match the 8-byte DES key size.
        String cipher = CryptoUtil.encryptAsBase64(TEXT, "12345678");
        assertEquals(TEXT, CryptoUtil.decryptToString(cipher, "12345678"));
        byte[] data = {9, 8, 7};
        assertArrayEquals(data, CryptoUtil.decrypt(CryptoUtil.encrypt(data, "abcdefgh"), "abcdefgh"));
    }
}
