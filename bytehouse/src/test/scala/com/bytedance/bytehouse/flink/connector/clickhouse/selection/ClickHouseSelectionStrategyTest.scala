/*
 * Checks, through a strategy that selects the first field as a string, that selectAndGet returns
 * the selected value, and that a failed selection surfaces as IllegalArgumentException whose
 * message names the selection and whose cause is the original failure.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

case class FirstField() extends ClickHouseSelectionStrategy[String] {
  override protected val selectionName = "first field"

  /**
   * Calling toString on a missing string throws inside Try, which turns the throw into a Failure.
   */
  override def select(row: RowData): Try[String] = Try(row.getString(0).toString)
}

class ClickHouseSelectionStrategyTest {

  @Test
  def givesTheSelectedValueOrAFailureNamingTheSelection(): Unit = {
    assertEquals("a", FirstField().selectAndGet(GenericRowData.of(StringData.fromString("a"))))

    // Selecting from this row throws NullPointerException, which must come back wrapped.
    val e = assertThrows(classOf[IllegalArgumentException], () => FirstField().selectAndGet(GenericRowData.of(null)))
    assertTrue(e.getMessage.contains("first field"))
    assertTrue(e.getCause.isInstanceOf[NullPointerException])
  }
}
