/*
 * Mutable cells behind one read/write interface, each backed by a java.util.concurrent atomic, so
 * a value written on one thread is seen by reads on others. Atomic's factory gives the Long cell,
 * which also implements the counting methods of AtomicNumber, when the argument is a Long, and the
 * reference cell for any other value. Being Serializable, a cell travels with its current value,
 * as long as that value is serializable too.
 */
package com.bytedance.bytehouse.commons.atomic

/** A serializable cell whose value is read with `x()` and written with `x := v`. */
trait Atomic[A] extends Serializable {
  def apply(): A

  def :=(value: A): Unit
}

object Atomic {
  /**
   * Chosen over the generic overload for a Long argument, so Atomic(10L) can count.
   */
  def apply(initial: Long): AtomicLong = new AtomicLong(initial)

  /**
   * Only reads and writes the reference; there is no compare-and-set here.
   */
  def apply[A](initial: A): Atomic[A] = new AtomicAny(initial)
}

final class AtomicAny[A](initial: A) extends Atomic[A] {
  private val ref = new java.util.concurrent.atomic.AtomicReference[A](initial)

  override def apply(): A = ref.get

  override def :=(value: A): Unit = ref.set(value)
}

final class AtomicLong(initial: Long) extends AtomicNumber[Long] {
  private val ref = new java.util.concurrent.atomic.AtomicLong(initial)

  override def apply(): Long = ref.get

  override def :=(value: Long): Unit = ref.set(value)

  /**
   * Each getAndX returns the value before the change and each xAndGet the value after.
   */
  override def incrementAndGet(): Long = ref.incrementAndGet()

  override def getAndIncrement(): Long = ref.getAndIncrement()

  override def addAndGet(delta: Long): Long = ref.addAndGet(delta)

  override def getAndAdd(delta: Long): Long = ref.getAndAdd(delta)

  override def decrementAndGet(): Long = ref.decrementAndGet()

  override def getAndDecrement(): Long = ref.getAndDecrement()

  /**
   * Subtraction adds the negated delta, so it wraps on overflow as Long arithmetic does.
   */
  override def subtractAndGet(delta: Long): Long = ref.addAndGet(-delta)

  override def getAndSubtract(delta: Long): Long = ref.getAndAdd(-delta)
}
