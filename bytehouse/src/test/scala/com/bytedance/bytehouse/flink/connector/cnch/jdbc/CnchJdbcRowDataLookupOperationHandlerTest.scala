/*
 * Fills a table with three rows through a plain JDBC connection, two of them sharing a date and id
 * key. Checks that lookup handlers built with no settings, a settings string and null settings
 * each return every row of a key, nothing for a missing key, and fail once closed; also checks
 * argument validation and the row count.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.{DriverManager, SQLException}
import java.time.{LocalDate, LocalDateTime}

import com.bytedance.bytehouse.jdbc.LazyStatement
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

/**
 * One instance for all tests, so the table is created and filled once; a fresh instance per test
 * would run CREATE TABLE again on the same in-memory database.
 */
@TestInstance(Lifecycle.PER_CLASS)
class CnchJdbcRowDataLookupOperationHandlerTest {
  private val url = "jdbc:clickhouse://localhost:9000,localhost:9001/lookup_test"
  private val connection = new CnchJdbcConnectionOctopus(CnchJdbcConfig(url, "user", "password"))
  private val fieldNames = Array("id", "dt", "name", "amount", "ts")
  private val fieldTypes = Array(DataTypes.INT(), DataTypes.DATE(), DataTypes.STRING(), DataTypes.DECIMAL(10, 2), DataTypes.TIMESTAMP(3))
  /**
   * Keys are listed date first, not in table order, and key rows follow that order.
   */
  private val keyNames = Array("dt", "id")
  private val rows = Seq(
    (1, "2026-01-01", "a", "1.50"),
    (1, "2026-01-01", "b", "2.25"),
    (2, "2026-01-01", "c", "3.00"),
  ).map { case (id, day, name, amount) =>
    // DATE is held as epoch days in an Int, as Flink stores dates internally.
    GenericRowData.of(
      Int.box(id), Int.box(LocalDate.parse(day).toEpochDay.toInt), StringData.fromString(name),
      DecimalData.fromBigDecimal(new java.math.BigDecimal(amount), 10, 2),
      TimestampData.fromLocalDateTime(LocalDateTime.parse(s"${day}T10:00:00.125")),
    )
  }

  /**
   * A connection outside the connector, used to create and fill the table and to count rows.
   */
  private val jdbc = DriverManager.getConnection(url)
  jdbc.createStatement().execute("CREATE TABLE t (id INT, dt DATE, name VARCHAR, amount DECIMAL(10, 2), ts TIMESTAMP(3))")
  private val insert = jdbc.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)")
  rows.foreach { row =>
    // Each internal value is turned back into a JDBC value before insertion, one parameter per
    // column.
    Seq(Int.box(row.getInt(0)), LocalDate.ofEpochDay(row.getInt(1)), row.getString(2).toString,
      row.getDecimal(3, 10, 2).toBigDecimal, row.getTimestamp(4, 3).toLocalDateTime)
      .zipWithIndex.foreach { case (v, i) => insert.setObject(i + 1, v) }
    insert.executeUpdate()
  }

  /**
   * Key fields are in keyNames order: epoch day, then id.
   */
  private def key(day: String, id: Int) = GenericRowData.of(Int.box(LocalDate.parse(day).toEpochDay.toInt), Int.box(id))

  @Test
  def looksUpEveryRowOfAKeyWithAndWithoutSettings(): Unit = Seq(
    CnchJdbcRowDataLookupOperationHandler("t", fieldNames, fieldTypes, keyNames, connection),
    CnchJdbcRowDataLookupOperationHandler("t", fieldNames, fieldTypes, keyNames, "max_threads=2, max_block_size=100", connection),
    CnchJdbcRowDataLookupOperationHandler("t", fieldNames, fieldTypes, keyNames, null, connection),
  ).foreach { handler =>
    // The first two rows share the key; compared as sets since their order isn't fixed.
    assertEquals(rows.take(2).toSet, handler.lookup(key("2026-01-01", 1)).toSet)
    // No row has the next day's date, so the result is the empty list.
    assertEquals(Nil, handler.lookup(key("2026-01-02", 1)))
    handler.close()
    // Once closed, the prepared statement rejects further lookups.
    assertThrows(classOf[SQLException], () => handler.lookup(key("2026-01-01", 1)))
  }

  @Test
  def refusesUnpairedFieldsAndUnknownKeys(): Unit = {
    // One type fewer than there are names is refused.
    assertThrows(classOf[IllegalArgumentException],
      () => CnchJdbcRowDataLookupOperationHandler("t", fieldNames, fieldTypes.tail, keyNames, connection))
    // A key name that isn't a field is refused with a different exception.
    assertThrows(classOf[IllegalStateException],
      () => CnchJdbcRowDataLookupOperationHandler("t", fieldNames, fieldTypes, Array("id", "nope"), connection))
  }

  @Test
  def countsTheRowsOfATable(): Unit =
    // Counts all three rows through a statement created lazily on the plain connection.
    assertEquals(3, CnchJdbcStatement.tableSizeOf("t")(new LazyStatement(jdbc)))
}
