package cn.rallara.common.api.validation;

/**
 * 字符串校验器，用于校验字符串长度和格式。
 *
 */
public class StringValidator {

  /**
   * 默认最大长度
   */
  public static final int DEFAULT_MAX_LENGTH = 32;
  /**
   * 最大长度和格式校验的默认正则表达式
   */
  public static final String DEFAULT_PATTERN = "^[a-zA-Z0-9_-]+$";

  /**
   * 校验输入的字符串是否符合指定的最大长度和正则表达式。
   *
   * @param str          需要校验的字符串
   * @param maxLength    字符串的最大长度
   * @param pattern      用于校验字符串的正则表达式
   * @param errorMessage 可选的自定义错误信息，提供时替代默认错误信息
   * @throws IllegalArgumentException 如果字符串为空或不符合要求则抛出此异常
   */
  public static void validate(String str, int maxLength, String pattern, String... errorMessage) {
    // Empty input is rejected before length and pattern, so a pattern that accepts "" never allows
    // it.
    if (str == null || str.isEmpty()) {
      throw new IllegalArgumentException(
          getErrorMessage(errorMessage, "Input string cannot be null or empty"));
    }

    // Length counts UTF-16 code units.
    if (str.length() > maxLength) {
      throw new IllegalArgumentException(
          getErrorMessage(errorMessage,
              String.format("Input string length cannot exceed %d characters", maxLength)));
    }

    // String.matches must match the whole string and compiles the pattern on every call. A
    // malformed pattern throws PatternSyntaxException.
    if (!str.matches(pattern)) {
      throw new IllegalArgumentException(
          getErrorMessage(errorMessage, "Input string format is invalid"));
    }
  }

  /**
   * 使用默认的最大长度和正则表达式校验输入的字符串。
   *
   * @param str 需要校验的字符串
   */
  public static void validate(String str) {
    validate(str, DEFAULT_MAX_LENGTH, DEFAULT_PATTERN);
  }

  /**
   * 校验输入的字符串是否符合指定的最大长度。
   *
   * @param str       需要校验的字符串
   * @param maxLength 字符串的最大长度
   */
  public static void validateLength(String str, int maxLength) {
    // (?s) lets "." match line terminators too, so only the length is checked.
    validate(str, maxLength, "(?s)^.*$");
  }

  /**
   * 校验输入的字符串是否符合指定的正则表达式。
   *
   * @param str     需要校验的字符串
   * @param pattern 用于校验字符串的正则表达式
   */
  public static void validatePattern(String str, String pattern) {
    // Only the pattern and the non-empty check apply; there is no effective length limit.
    validate(str, Integer.MAX_VALUE, pattern);
  }

  private static String getErrorMessage(String[] customMessage, String defaultMessage) {
    // Only the first custom message is used, and it replaces all three default messages.
    return (customMessage != null && customMessage.length > 0) ? customMessage[0] : defaultMessage;
  }
}
