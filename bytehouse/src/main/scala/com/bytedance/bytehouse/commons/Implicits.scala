/*
 * Unwraps a Try, turning a failure into an exception built from its cause.
 */
package com.bytedance.bytehouse.commons

import scala.util.Try

object Implicits {

  implicit final class TryOps[A](private val t: Try[A]) extends AnyVal {
    /**
     * A Success gives its value; a Failure throws whatever toThrow returns for the caught
     * exception.
     */
    def getOrElseThrow(toThrow: Throwable => Throwable): A = t.fold(e => throw toThrow(e), identity)
  }
}
