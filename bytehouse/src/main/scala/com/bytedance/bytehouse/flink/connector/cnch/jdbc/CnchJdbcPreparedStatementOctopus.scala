/*
 * Prepares one SQL text at construction on a connection to a host picked at random from the list
 * the urls function returns, then runs it with whatever parameters each caller binds.
 * connectToAnyOf is the host choice also used by CnchJdbcConnectionOctopus.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet}

import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement

import scala.util.Random

/** The SQL prepared on a connection to one of the hosts that urls gives. */
final class CnchJdbcPreparedStatementOctopus(sql: JdbcPreparedStatement.By,
                                             urls: () => Seq[String],
                                             config: CnchJdbcConfig)
  extends AutoCloseable {

  /**
   * urls is called once, so the host stays fixed for the life of the object.
   */
  private val connection = CnchJdbcPreparedStatementOctopus.connectToAnyOf(urls(), config)
  private val statement = connection.prepareStatement(sql)

  /**
   * JDBC keeps parameters bound by an earlier call, so bind must set every placeholder each time.
   */
  def executeQuery(bind: PreparedStatement => Unit): ResultSet = {
    bind(statement)
    statement.executeQuery()
  }

  /**
   * The connection is closed even when closing the statement throws.
   */
  override def close(): Unit = try statement.close() finally connection.close()
}

object CnchJdbcPreparedStatementOctopus {
  private[jdbc] def connectToAnyOf(urls: Seq[String], config: CnchJdbcConfig): Connection =
    // With two urls the index is 0 or 1; an empty list makes nextInt(0) throw
    // IllegalArgumentException.
    DriverManager.getConnection(urls(Random.nextInt(urls.size)), config.user, config.password)
}
