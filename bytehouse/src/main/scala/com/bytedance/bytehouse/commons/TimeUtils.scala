/*
 * Renders milliseconds as compact duration text.
 */
package com.bytedance.bytehouse.commons

object TimeUtils {

  /** For example, 61500 gives 1m1.5s. */
  def formatMillis(millis: Long): String =
    // The ISO-8601 text lowercased without its PT prefix: 3600000 gives 1h and 0 gives 0s.
    java.time.Duration.ofMillis(millis).toString.stripPrefix("PT").toLowerCase
}
