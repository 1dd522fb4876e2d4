/*
 * Walks a Long cell through each counting method, tracking its value step by step, then writes and
 * reads a cell of another type.
 */
package com.bytedance.bytehouse.commons.atomic

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AtomicNumberTest {

  @Test
  def countsThroughAtomic(): Unit = {
    val n = Atomic(10L)
    // 10 becomes 11; getAndIncrement then returns 11 and leaves 12.
    n.increment()
    assertEquals(11L, n.getAndIncrement())
    assertEquals(13L, n.incrementAndGet())
    n.decrement()
    assertEquals(12L, n.getAndDecrement())
    // 11 decremented to 10; add then brings it to 15 and getAndAdd returns 15 while leaving 20.
    assertEquals(10L, n.decrementAndGet())
    n.add(5)
    assertEquals(15L, n.getAndAdd(5))
    assertEquals(25L, n.addAndGet(5))
    n.subtract(5)
    assertEquals(20L, n.getAndSubtract(5))
    assertEquals(10L, n.subtractAndGet(5))
    // 10 plus 7 is 17, minus 2 is 15.
    n += 7
    n -= 2
    assertEquals(15L, n())
    n := 1
    assertEquals(1L, n())

    // An Option argument picks the generic overload.
    val cell = Atomic(Option.empty[Long])
    cell := Some(3L)
    assertEquals(Some(3L), cell())
  }
}
