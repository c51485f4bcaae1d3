/*
 * Returns an empty map for any DataSource; the argument is not read.
 */
package com.google.android.exoplayer2.upstream;

import java.util.Collections;
import java.util.Map;

public final class j {

  public static Map a(DataSource dataSource) {
    return Collections.emptyMap();
  }
}
