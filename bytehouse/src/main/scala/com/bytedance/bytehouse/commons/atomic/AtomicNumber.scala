package com.bytedance.bytehouse.commons.atomic

/**
 * An interface to be implemented by all atomic references
 * that are numbers and thus support numerical operations.
 */
trait AtomicNumber[A] extends Atomic[A] {
  /** Increments the number with the `1` value.
   *
   * This operation is by definition thread-safe.
   */
  final def increment(): Unit = {
    // The incremented value is discarded, so the increment is one atomic step of incrementAndGet.
    // An implementation only needs to make incrementAndGet atomic to make this atomic too.
    incrementAndGet()
  }

  /** Increments the number with the `1` value.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value after the update
   */
  def incrementAndGet(): A

  /** Increments the number with the `1` value.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value before the update
   */
  def getAndIncrement(): A

  /**
   * Adds a delta to the number.
   *
   * This operation is by definition thread-safe.
   */
  final def add(delta: A): Unit = {
    // Final and delegating, so add cannot behave differently from addAndGet. Subclasses override
    // only addAndGet.
    addAndGet(delta)
  }

  /**
   * Since the trait defines +=, `n += d` calls this method in place rather than becoming `n = n +
   * d`, so it works on a val.
   */
  final def +=(delta: A): Unit = add(delta)

  /**
   * Adds a delta to the number.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value after the update
   */
  def addAndGet(delta: A): A

  /**
   * Adds a delta to the number.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value before the update
   */
  def getAndAdd(delta: A): A

  /**
   * Subtracts the `1` value from the currently stored number.
   *
   * This operation is by definition thread-safe.
   */
  final def decrement(): Unit = {
    // The decremented value is discarded, so atomicity comes entirely from decrementAndGet.
    decrementAndGet()
  }

  /**
   * Subtracts the `1` value from the currently stored number.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value after the update
   */
  def decrementAndGet(): A

  /**
   * Subtracts the `1` value from the currently stored number.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value before the update
   */
  def getAndDecrement(): A

  /**
   * Subtracts a delta from the currently stored number.
   *
   * This operation is by definition thread-safe.
   */
  final def subtract(delta: A): Unit = subtractAndGet(delta)

  /**
   * Subtracts a delta from the currently stored number.
   *
   * This operation is by definition thread-safe.
   */
  final def -=(value: A): Unit = subtract(value)

  /**
   * Subtracts a delta from the currently stored number.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value after the update
   */
  def subtractAndGet(delta: A): A

  /**
   * Subtracts a delta from the currently stored number.
   *
   * This operation is by definition thread-safe.
   *
   * @return the value before the update
   */
  def getAndSubtract(delta: A): A
}
