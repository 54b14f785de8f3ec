/*
 * Conversions for values the engine hands over, where text may arrive as UTF-8 bytes or as a
 * String.
 */
package com.jalvedex.utils;

import java.nio.charset.StandardCharsets;

public class LangUtils {
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * The engine passes text as UTF-8 bytes. A String is returned as it is, and null gives null.
   */
  public static String utf8_decode(Object o) {
    if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
    // Any type other than byte[], String or null fails this cast with ClassCastException.
    return (String) o;
  }

  public static byte[] utf8_encode(String s) {
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A Number gives its int value, and text is parsed.
   */
  public static int intValue(Object o) {
    if (o instanceof Number) return ((Number) o).intValue();
    // Text such as "12" gives 12. Non-numeric text throws NumberFormatException, and so does null,
    // since parseInt rejects null.
    return Integer.parseInt(utf8_decode(o));
  }
}
