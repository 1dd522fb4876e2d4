/*
 * Adds pipe, its |> alias and tap to every value as extension methods.
 */
package com.bytedance.bytehouse.commons

object ChainingOps {

  implicit final class scalaUtilChainingOps[A](private val self: A) extends AnyVal {
    def pipe[B](f: A => B): B = f(self)

    def |>[B](f: A => B): B = f(self)

    /**
     * Runs f only for its effect and discards its result.
     */
    def tap[U](f: A => U): A = {
      f(self)
      self
    }
  }
}
