/*
 * Tests the password strength rule and the string validator's checks for emptiness, length and
 * pattern, including their exact messages and a caller-supplied one.
 */
package cn.rallara.common.api.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void strongPasswordNeedsSixCharactersOfThreeClasses() {
        // abcDE1 and abc12! each have six characters from three classes; abcDEF has only two
        // classes, and aB1! has four classes but only four characters.
        assertTrue(PasswordValidator.isStrongPassword("abcDE1"));
        assertTrue(PasswordValidator.isStrongPassword("abc12!"));
        assertFalse(PasswordValidator.isStrongPassword("abcDEF"));
        assertFalse(PasswordValidator.isStrongPassword("aB1!"));
        assertFalse(PasswordValidator.isStrongPassword(null));
    }

    @Test
    void stringValidatorRefusesEmptyLongAndMalformed() {
        assertDoesNotThrow(() -> StringValidator.validate("order_id-1"));
        assertEquals("Input string cannot be null or empty",
                assertThrows(IllegalArgumentException.class, () -> StringValidator.validate("")).getMessage());
        // The limit is written into the message, so a limit of 3 yields cannot exceed 3
        // characters.
        assertEquals("Input string length cannot exceed 3 characters",
                assertThrows(IllegalArgumentException.class, () -> StringValidator.validateLength("abcd", 3)).getMessage());
        assertEquals("Input string format is invalid",
                assertThrows(IllegalArgumentException.class, () -> StringValidator.validatePattern("a b", "\\w+")).getMessage());
        // With null input the caller's message replaces the default one.
        assertEquals("custom",
                assertThrows(IllegalArgumentException.class, () -> StringValidator.validate(null, 3, ".*", "custom")).getMessage());
    }
}
