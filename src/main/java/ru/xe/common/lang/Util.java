/*
 * Null-safe emptiness tests: a null string or array counts as empty.
 */
package ru.xe.common.lang;

public class Util {
  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }

  public static boolean isEmpty(byte[] bytes) {
    return bytes == null || bytes.length == 0;
  }
}
