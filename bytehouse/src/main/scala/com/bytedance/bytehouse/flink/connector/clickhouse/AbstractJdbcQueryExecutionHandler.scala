package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.{Connection, ResultSet, Statement}

/** Runs each statement on a statement of its own, and times it. */
abstract class AbstractJdbcQueryExecutionHandler(connection: Connection) extends AutoCloseable {

  /** How long the last statement took, failed or not; -1 before the first. */
  @volatile var lastExecutionTimeMillis: Long = -1

  private def timed[T](op: Statement => T): T = {
    val start = System.nanoTime()
    try op(connection.createStatement())
    finally lastExecutionTimeMillis = (System.nanoTime() - start) / 1000000
  }

  /** The statement closes with its ResultSet. */
  def executeQuery(sql: String): ResultSet = timed { stmt =>
    stmt.closeOnCompletion()
    stmt.executeQuery(sql)
  }

  def execute(sql: String): Boolean = timed(stmt => try stmt.execute(sql) finally stmt.close())

  def executeUpdate(sql: String): Int = timed(stmt => try stmt.executeUpdate(sql) finally stmt.close())

  override def close(): Unit = connection.close()
}
