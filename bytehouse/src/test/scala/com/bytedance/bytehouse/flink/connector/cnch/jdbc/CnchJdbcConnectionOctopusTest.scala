/*
 * Exercises CnchJdbcConnectionOctopus on a url naming two hosts of one database: statements run
 * singly and in sequences, the per-table caches and their flush handlers, cache settings that may
 * only change before first use, and invalidation of one table. Each test uses its own database
 * name, so their tables stay apart.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.SQLException
import java.time.LocalDateTime
import java.util.concurrent.{ForkJoinPool, TimeUnit}

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration.DurationInt

class CnchJdbcConnectionOctopusTest {

  /**
   * Both urls name the same database, so whichever host is picked sees the same tables.
   */
  private def connect(db: String) =
    new CnchJdbcConnectionOctopus(CnchJdbcConfig(s"jdbc:clickhouse://localhost:9000,localhost:9001/$db", "user", "password"))

  /**
   * One-field rows for the single INT column tables.
   */
  private def idRows(ids: Int*) = ids.map(id => GenericRowData.of(Int.box(id)))

  /** Caffeine hands removals to this pool. */
  private def awaitRemovals(): Unit = ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES)

  @Test
  def executesStatementsOneByOneAndStopsAtTheFirstFailure(): Unit = {
    val connection = connect("exec_test")
    connection.setThresholdLogQueryExecTimeMillis(0)
    // One Boolean per statement in order; CREATE TABLE returns no result set, hence false.
    assertArrayEquals(Array(false, false),
      connection.execute(java.util.Arrays.asList("CREATE TABLE src (id INT)", "CREATE TABLE dst (id INT)")))
    // src now holds ids 1 and 2, so each copy below moves 2 rows.
    connection.getCachedFlushHandler("exec_test", "src").flush(idRows(1, 2))

    val copy = "INSERT INTO dst SELECT id FROM src"
    // Each of the two copies inserts 2 rows, leaving dst with 4.
    assertArrayEquals(Array(2, 2), connection.executeUpdate(Set(copy, s"$copy WHERE id > 0")))
    // The first copy runs, bringing dst to 6, then the missing table fails and the third statement
    // never runs.
    assertThrows(classOf[SQLException], () => connection.executeUpdate(Seq(copy, "INSERT INTO missing SELECT id FROM src", copy)))
    val rs = connection.executeQuery("SELECT count(*) AS total FROM dst")
    rs.next()
    // 6, not 8, shows that statements before the failure stay applied and those after it are
    // skipped.
    assertEquals(6, rs.getInt("total"))
    assertEquals(6, connection.executeUpdate("DELETE FROM dst"))
    assertFalse(connection.execute("DROP TABLE dst"))
    connection.close()
  }

  @Test
  def cachesTheTableAndWritesThroughItsFlushHandler(): Unit = {
    val connection = connect("cache_test")
    connection.execute("CREATE TABLE t (id INT, name VARCHAR, amount DECIMAL(10, 2), ts TIMESTAMP(3))")

    // Read from metadata: VARCHAR becomes STRING while DECIMAL and TIMESTAMP keep their precision
    // and scale.
    val schema = connection.getCachedResolvedSchema("cache_test", "t")
    assertEquals(Seq("id", "name", "amount", "ts"), schema.getColumnNames.asScala)
    assertEquals(Seq(DataTypes.INT(), DataTypes.STRING(), DataTypes.DECIMAL(10, 2), DataTypes.TIMESTAMP(3)),
      schema.getColumnDataTypes.asScala)
    // A column subset comes back in the requested order.
    assertEquals(Seq("amount", "id"),
      connection.getCachedResolvedSchema("cache_test", "t", Array("amount", "id")).getColumnNames.asScala)
    assertEquals(schema.getColumnNames, connection.getCachedTableColumnNames("cache_test", "t"))
    // Positions are 0-based, so the third column, amount, is 2; an unknown name gives -1.
    assertEquals(2, connection.getCachedTableColumnPosition("cache_test", "t", "amount"))
    assertEquals(-1, connection.getCachedTableColumnPosition("cache_test", "t", "nope"))

    val handler = connection.getCachedFlushHandler("cache_test", "t")
    // A second call returns the same cached handler.
    assertSame(handler, connection.getCachedFlushHandler("cache_test", "t"))
    // Fields follow the table's column order, as the INSERT lists them.
    val row = GenericRowData.of(Int.box(1), StringData.fromString("a"),
      DecimalData.fromBigDecimal(new java.math.BigDecimal("1.50"), 10, 2),
      TimestampData.fromLocalDateTime(LocalDateTime.parse("2026-01-01T10:00:00.125")))
    handler.flush(Seq(row))
    val rs = connection.executeQuery("SELECT * FROM t")
    rs.next()
    // The round trip from RowData through JDBC back to RowData keeps the decimal's scale and the
    // timestamp's milliseconds.
    assertEquals(row, connection.getCachedRowDataConstructor("cache_test", "t").construct(rs))
    connection.close()
  }

  @Test
  def settingsLockAtTheFirstCacheAndInvalidationDropsOneTable(): Unit = {
    val connection = connect("rules_test")
    // Before anything is cached each setting may still change.
    connection.setCacheMaxSize(100)
    connection.setCacheTtl(10.minutes)
    connection.setCacheTtlMillis(60000)
    connection.disableCacheTtl()
    assertArrayEquals(Array(false, false), connection.execute(Set("CREATE TABLE a (id INT)", "CREATE TABLE b (id INT)")))
    val (a, b) = (connection.getCachedFlushHandler("rules_test", "a"), connection.getCachedFlushHandler("rules_test", "b"))
    // With entries now cached, each setter throws.
    assertThrows(classOf[IllegalArgumentException], () => connection.setCacheMaxSize(1))
    assertThrows(classOf[IllegalArgumentException], () => connection.setCacheTtlMillis(1))
    assertThrows(classOf[IllegalArgumentException], () => connection.disableCacheTtl())

    connection.invalidateTableCaches("rules_test", "a")
    awaitRemovals()
    // Invalidation closed the old handler of a once the removal ran, so flushing through it fails.
    assertThrows(classOf[SQLException], () => a.flush(idRows(1)))
    // The next request builds a new handler for a, while b's stays cached.
    assertNotSame(a, connection.getCachedFlushHandler("rules_test", "a"))
    assertSame(b, connection.getCachedFlushHandler("rules_test", "b"))

    connection.close()
    awaitRemovals()
    // After close, cached lookups fail.
    assertThrows(classOf[Exception], () => connection.getCachedTableColumnPosition("rules_test", "b", "id"))
  }
}
