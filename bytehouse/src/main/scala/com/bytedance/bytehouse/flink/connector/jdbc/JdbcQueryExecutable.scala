/*
 * Gives a class serialized JDBC execution over a supplied query handler and logs slow statements.
 * Every executeQuery, execute and executeUpdate variant routes through syncExecute. It locks the
 * instance, runs the operation on queryHandler, and afterwards compares the handler's last
 * execution time with an atomic threshold. Batch variants run statements one by one in order, and
 * each statement takes the lock separately.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet
import java.util

import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.commons.TimeUtils
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractJdbcQueryExecutionHandler
import org.apache.logging.log4j.LogManager

import scala.concurrent.duration.{Duration, DurationInt}

trait JdbcQueryExecutable {
  @transient private lazy val log = LogManager.getLogger

  protected def queryHandler: JdbcRowDataQueryExecutionHandler
  protected def closeQueryExecutable(): Unit = queryHandler.close()

  // statement execution
  import com.bytedance.bytehouse.commons.atomic._

  /**
   * Defaults to 10 seconds (10000 ms); statements that take at least this long are logged.
   */
  private val thresholdLogQueryExecTimeMillis: AtomicLong = Atomic(10.seconds.toMillis)

  final def setThresholdLogQueryExecTime(lessThan: Duration): Unit = {
    setThresholdLogQueryExecTimeMillis(lessThan.toMillis)
  }

  final def setThresholdLogQueryExecTime(lessThan: java.time.Duration): Unit = {
    setThresholdLogQueryExecTimeMillis(lessThan.toMillis)
  }

  final def setThresholdLogQueryExecTimeMillis(lessThanMillis: Long): Unit = {
    thresholdLogQueryExecTimeMillis := lessThanMillis
  }

  final protected val timestampOffset = Atomic[String]("")

  final def setTimestampOffset(offset: String): Unit = {
    timestampOffset := offset
  }

  /**
   * The finally block logs even when op throws, using whatever time the handler last recorded.
   */
  final protected def syncExecute[U](sql: String, op: (AbstractJdbcQueryExecutionHandler) => U): U = synchronized {
    try {
      op(queryHandler)
    } finally {
      val execTimeMillis = queryHandler.lastExecutionTimeMillis
      // With the default threshold, a 12000 ms statement is logged and a 9999 ms statement is not.
      if (execTimeMillis >= thresholdLogQueryExecTimeMillis()) {
        log.info(s"Query execution finished in ${TimeUtils.formatMillis(execTimeMillis)}. Statement: ${sql.flattenToSingleLine.quoted}")
      }
    }
  }

  final def executeQuery(sql: String): ResultSet = {
    syncExecute(sql, _.executeQuery(sql))
  }

  final def execute(sql: String): Boolean = {
    syncExecute(sql, _.execute(sql))
  }

  /**
   * Stops at the first statement that throws; earlier statements have already run, and no array is
   * returned.
   */
  final def execute(sqlList: Iterable[String]): Array[Boolean] = {
    sqlList.iterator.map(sql => execute(sql)).toArray
  }

  final def execute(sqlList: util.Collection[String]): Array[Boolean] = {
    import scala.collection.JavaConverters._
    execute(sqlList.asScala)
  }

  final def executeUpdate(sql: String): Int = {
    syncExecute(sql, _.executeUpdate(sql))
  }

  final def executeUpdate(sqlList: Iterable[String]): Array[Int] = {
    sqlList.iterator.map(sql => executeUpdate(sql)).toArray
  }

  final def executeUpdate(sqlList: util.Collection[String]): Array[Int] = {
    import scala.collection.JavaConverters._
    executeUpdate(sqlList.asScala)
  }
}
