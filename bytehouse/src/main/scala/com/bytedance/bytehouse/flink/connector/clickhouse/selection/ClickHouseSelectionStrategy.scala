/*
 * Declares a serializable strategy that selects an OUT value from a Flink RowData row as a Try,
 * with an unwrapping variant.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.commons.Implicits._
import org.apache.flink.table.data.RowData

import scala.util.Try

trait ClickHouseSelectionStrategy[+OUT] extends Product with Serializable {
  protected val selectionName: String

  def select(row: RowData): Try[OUT]

  /**
   * The failure cause x is kept inside an IllegalArgumentException that names selectionName and
   * the row.
   */
  final def selectAndGet(row: RowData): OUT =
    select(row).getOrElseThrow(x => new IllegalArgumentException(s"Failed to select $selectionName for row data: $row", x))
}
