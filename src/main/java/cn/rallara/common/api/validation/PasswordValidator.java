/*
 * Rates a password by how many of four character kinds it holds (digit, lower-case, upper-case,
 * anything else) and accepts it only with at least six characters and three kinds.
 */
package cn.rallara.common.api.validation;

import java.util.Objects;
import java.util.regex.Pattern;

public class PasswordValidator {

  private static final Pattern DIGIT_PATTERN = Pattern.compile(".*\\d.*");
  private static final Pattern LOWERCASE_PATTERN = Pattern.compile(".*[a-z].*");
  private static final Pattern UPPERCASE_PATTERN = Pattern.compile(".*[A-Z].*");

  public static boolean isStrongPassword(String password) {
    if (password == null || password.length() < 6) {
      return false;
    }

    int count = 0;
    if (DIGIT_PATTERN.matcher(password).matches()) {
      count++;
    }
    if (LOWERCASE_PATTERN.matcher(password).matches()) {
      count++;
    }
    if (UPPERCASE_PATTERN.matcher(password).matches()) {
      count++;
    }
    if (containsSpecialCharacters(password)) {
      count++;
    }

    // Example: "abcDE1" scores 3 and passes; "abcdef!" scores 2 and fails.
    return count >= 3;
  }

  public static boolean containsSpecialCharacters(String input) {
    Objects.requireNonNull(input, "input cannot be null");
    // Any character other than an ASCII letter or digit counts, including spaces and non-ASCII
    // letters.
    String regex = ".*[^a-zA-Z0-9].*";
    return input.matches(regex);
  }
}
