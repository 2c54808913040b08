/*
 * Tests how enum status codes join the caller's three-digit system code with their own four-digit
 * code, what each exception builder throws, and how CommonUtils.assertStatusCode rejects bad
 * enums. The system code comes from the provider that reads the example.system.code property,
 * defaulting to 321.
 */
package cn.rallara.common.api.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.rallara.common.api.exception.BusinessException;
import cn.rallara.common.api.exception.ConflictException;
import cn.rallara.common.api.exception.EncryptException;
import cn.rallara.common.api.exception.NotFoundException;
import cn.rallara.common.api.exception.ParameterException;
import cn.rallara.common.api.exception.SystemException;
import cn.rallara.common.api.utils.CommonUtils;

import org.junit.jupiter.api.Test;

/**
 * 状态码: 调用方经 META-INF/services 提供的系统码(示例的 321), 构建器, 以及枚举的状态码校验
 */
class StatusCodeProviderTest {

    /**
     * The assertions below expect this constant to give code 3210601 and the default message 参数错误.
     */
    private static final SystemErrorCode CODE = SystemErrorCode.INVALID_PARAMETER;

    @Test
    void getCodePrefixesTheCallersSystemCode() {
        // 321 × 10000 + 601 = 3210601: the system code fills the leading three digits and the
        // constant's own code the last four, so ENCRYPTION_FAILED with own code 600 gives 3210600.
        assertEquals(3210601, CODE.getCode());
        assertEquals(3210600, SystemCode.ENCRYPTION_FAILED.getCode());
    }

    @Test
    void systemCodeOutsideThreeDigitsIsRefused() {
        // 99 has two digits and 1000 has four, so both fall outside three digits and getCode must
        // throw; the test relies on the property being read again when getCode runs.
        for (String code : new String[] {"99", "1000"}) {
            System.setProperty("example.system.code", code);
            try {
                assertThrows(IllegalStateException.class, CODE::getCode);
            } finally {
                // Clearing in finally restores the default 321 for other tests even when an
                // assertion fails, since system properties are shared by the whole JVM.
                System.clearProperty("example.system.code");
            }
        }
    }

    @Test
    void buildersThrowTheirExceptionWithCodeAndMessage() {
        var cause = new IllegalArgumentException("bad");

        // With no argument the builder uses the constant's reason as message and attaches the full
        // code.
        var sys = assertThrows(SystemException.class, () -> CODE.throwSysException());
        assertEquals(3210601, sys.getCode());
        assertEquals("参数错误", sys.getMessage());
        assertEquals("custom", assertThrows(SystemException.class, () -> CODE.throwSysException("custom")).getMessage());
        // Given a cause, the system builder appends the cause's message in parentheses, while
        // throwBizException(cause) below keeps the bare reason; both keep the same cause object.
        sys = assertThrows(SystemException.class, () -> CODE.throwSysException(cause));
        assertEquals("参数错误(bad)", sys.getMessage());
        assertSame(cause, sys.getCause());

        var biz = assertThrows(BusinessException.class, () -> CODE.throwBizException("custom"));
        assertEquals(3210601, biz.getCode());
        assertEquals("custom", biz.getMessage());
        assertEquals("参数错误", assertThrows(BusinessException.class, () -> CODE.throwBizException()).getMessage());
        biz = assertThrows(BusinessException.class, () -> CODE.throwBizException(cause));
        assertEquals("参数错误", biz.getMessage());
        assertSame(cause, biz.getCause());

        // Conflict, encrypt and not-found builders follow one pattern: the reason by default, a
        // custom message replacing it, and a cause passed through unchanged.
        assertEquals("参数错误", assertThrows(ConflictException.class, () -> CODE.throwConflictException()).getMessage());
        assertEquals("custom", assertThrows(ConflictException.class, () -> CODE.throwConflictException("custom")).getMessage());
        assertSame(cause, assertThrows(ConflictException.class, () -> CODE.throwConflictException(cause)).getCause());

        assertEquals("参数错误", assertThrows(EncryptException.class, () -> CODE.throwEncryptException()).getMessage());
        var encrypt = assertThrows(EncryptException.class, () -> CODE.throwEncryptException("custom", cause));
        assertEquals("custom", encrypt.getMessage());
        assertSame(cause, encrypt.getCause());

        assertEquals("参数错误", assertThrows(NotFoundException.class, () -> CODE.throwNotFoundException()).getMessage());
        assertEquals("custom", assertThrows(NotFoundException.class, () -> CODE.throwNotFoundException("custom")).getMessage());
        assertSame(cause, assertThrows(NotFoundException.class, () -> CODE.throwNotFoundException(cause)).getCause());

        assertEquals("custom", assertThrows(ParameterException.class, () -> CODE.throwParameterException("custom")).getMessage());
    }

    /**
     * 9999 is the largest accepted code and 10000 the first rejected, so assertStatusCode passes
     * OK and fails on TOO_LARGE.
     */
    enum TooLargeCode implements StatusCodeProvider {
        OK(9999), TOO_LARGE(10000);

        private final int code;

        TooLargeCode(int code) {
            this.code = code;
        }

        public int getDefCode() {
            return code;
        }

        public String getReason() {
            return name();
        }
    }

    /**
     * Both constants use 7 and each fits the range, so only the duplicate check can reject this
     * enum.
     */
    enum DuplicateCode implements StatusCodeProvider {
        FIRST(7), SECOND(7);

        private final int code;

        DuplicateCode(int code) {
            this.code = code;
        }

        public int getDefCode() {
            return code;
        }

        public String getReason() {
            return name();
        }
    }

    @Test
    void assertStatusCodeRefusesCodesOverFourDigitsAndDuplicates() {
        assertThrows(IllegalStateException.class, () -> CommonUtils.assertStatusCode(TooLargeCode.class));
        assertThrows(IllegalStateException.class, () -> CommonUtils.assertStatusCode(DuplicateCode.class));
    }
}
