/*
 * Counts a table's rows by running its count SQL on the statement that the LazyStatement supplies.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.jdbc.LazyStatement

object CnchJdbcStatement {

  def tableSizeOf(tableName: String)(stmt: LazyStatement): Int = {
    val rs = stmt().executeQuery(ClickHouseSqlUtils.sqlCountRows(tableName))
    // Moves to the first row, whose total column holds the count.
    rs.next()
    rs.getInt("total")
  }
}
