/*
 * A concrete class for the timed statement runner of AbstractJdbcQueryExecutionHandler, adding
 * nothing to it.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.Connection

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractJdbcQueryExecutionHandler

final class JdbcRowDataQueryExecutionHandler(connection: Connection) extends AbstractJdbcQueryExecutionHandler(connection)
