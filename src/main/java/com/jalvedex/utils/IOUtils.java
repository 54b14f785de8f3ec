/*
 * Stream helpers that read a stream to its end and always close it, even when reading throws.
 */
package com.jalvedex.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IOUtils {
  /** Reads the stream to its end and closes it. */
  public static byte[] dataFromStream(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      // read returns the number of bytes filled, up to 4096, or -1 at the end. Only n bytes are
      // copied, since the rest of buf may still hold data from an earlier read.
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * Puts each "key=value" line of the stream into map, or into a new map when map is null, and
   * closes the stream. Lines without '=' are skipped.
   */
  public static Map mapFromStream(InputStream in, Map map) throws IOException {
    // A caller's map is filled in place and returned, so entries can be gathered from several
    // streams into one map.
    if (map == null) map = new HashMap();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        int eq = line.indexOf('=');
        // eq > 0 also drops lines that start with '=', whose key would be empty. Only the first
        // '=' splits the line, so a=b=c gives key a and value b=c, and both sides are trimmed.
        if (eq > 0) map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    } finally {
      reader.close();
    }
    return map;
  }
}
