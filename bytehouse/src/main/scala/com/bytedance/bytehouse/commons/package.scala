/*
 * String and duration helpers, offered as value-class extension methods wherever commons is
 * imported.
 */
package com.bytedance.bytehouse

import scala.concurrent.duration.{Duration => ScalaDuration}

package object commons {

  implicit final class StringOps(private val s: String) extends AnyVal {
    /**
     * False for null as well as for empty or whitespace-only text.
     */
    def nonBlank: Boolean = s != null && s.trim.nonEmpty

    /**
     * "b" becomes "`b`" and "`b`" stays; a lone backquote is shorter than 2 and so gets wrapped.
     */
    def backQuotedIfNot: String = if (s.length > 1 && s.startsWith("`") && s.endsWith("`")) s else s"`$s`"

    /**
     * "SELECT 1\n  FROM t" becomes "SELECT 1 FROM t".
     */
    def flattenToSingleLine: String = s.trim.replaceAll("\\s*[\\r\\n]+\\s*", " ")

    def quoted: String = "\"" + s.replace("\"", "\\\"") + "\""
  }

  implicit final class DurationOps(private val d: ScalaDuration) extends AnyVal {
    /**
     * An infinite duration throws from toNanos.
     */
    def asJava: java.time.Duration = java.time.Duration.ofNanos(d.toNanos)
  }
}
