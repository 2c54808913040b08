/*
 * Static helpers: an MD5 digest of a string in a chosen charset, and a check that each constant of
 * a status-code enum has a code within four digits that no other constant repeats.
 */
package cn.rallara.common.api.utils;

import cn.rallara.common.api.core.StatusCodeProvider;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * 通用工具方法
 */
public final class CommonUtils {

    /** 不含系统标识的状态码最大值, getCode() 以4位写在3位系统码之后 */
    private static final int MAX_DEF_CODE = 9999;

    private CommonUtils() {
    }

    /**
     * 计算字符串按指定字符集编码后的MD5摘要(16字节)
     */
    public static byte[] calcMD5AsBytes(String text, Charset charset) {
        try {
            // The charset is applied before hashing, so non-ASCII text hashes differently under
            // different charsets.
            return MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
        } catch (NoSuchAlgorithmException e) {
            // 每个Java平台都必须提供MD5
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * 校验枚举中声明的状态码: 取值范围 [0~9999] 且不重复
     */
    public static <E extends Enum<E> & StatusCodeProvider> void assertStatusCode(Class<E> enumClass) {
        // Set.add returns false for a code already seen, which marks a duplicate; with codes 7 and
        // 7 both pass the range check, then the second add fails and the exception names the enum
        // class.
        Set<Integer> codes = new HashSet<>();
        for (E constant : enumClass.getEnumConstants()) {
            int code = constant.getDefCode();
            if (code < 0 || code > MAX_DEF_CODE) {
                throw new IllegalStateException("Status code value range [0~9999], " + constant + ":" + code);
            }
            if (!codes.add(code)) {
                throw new IllegalStateException("Duplicate status code " + code + " in " + enumClass.getName());
            }
        }
    }
}
