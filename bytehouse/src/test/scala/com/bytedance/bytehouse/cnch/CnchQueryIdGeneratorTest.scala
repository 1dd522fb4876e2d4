/*
 * Checks that query ids start with the prefix when one is given, lack it when none is, and differ
 * between calls.
 */
package com.bytedance.bytehouse.cnch

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CnchQueryIdGeneratorTest {

  @Test
  def givesNewDistinctIdsWithAndWithoutPrefix(): Unit = {
    val prefixed = new CnchQueryIdGenerator(Some("flink_"))
    // The tuple's elements are evaluated left to right, so first is the earlier id.
    val (first, second) = (prefixed.generateQueryId(), prefixed.generateQueryId())
    assertTrue(first.startsWith("flink_") && second.startsWith("flink_"))
    assertNotEquals(first, second)

    val plain = new CnchQueryIdGenerator(None)
    val id = plain.generateQueryId()
    // Without a prefix the id must be neither empty nor start with the other generator's prefix.
    assertTrue(id.nonEmpty && !id.startsWith("flink_"))
    assertNotEquals(id, plain.generateQueryId())
  }
}
