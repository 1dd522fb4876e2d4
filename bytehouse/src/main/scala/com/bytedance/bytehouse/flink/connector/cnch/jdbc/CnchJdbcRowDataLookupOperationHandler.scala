/*
 * Builds lookup handlers that fetch table rows by key columns from a CNCH cluster over JDBC. Both
 * apply overloads reduce their settings argument to a parsed settings array and pass it to
 * applyImpl. applyImpl generates the lookup SQL, finds each key's type in the field list, and
 * joins three parts into a handler: a prepared statement that gets host URLs from shard discovery,
 * a key serializer and a result-set row constructor. The handler class itself adds only the
 * closing of its prepared statement.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.clickhouse.{ClickHouseSetting, ClickHouseSqlUtils}
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.cnch.util.ByteHouseCdwSqlUtils
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataLookupOperationHandler
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement
import org.apache.flink.table.types.DataType

final class CnchJdbcRowDataLookupOperationHandler(
                                                   opPreparedStmt: CnchJdbcPreparedStatementOctopus,
                                                   keyRowSerializer: CnchRowSerializer,
                                                   rowDataConstructor: ResultSetRowDataConstructor)
  extends JdbcRowDataLookupOperationHandler(
    opPreparedStmt, keyRowSerializer, rowDataConstructor
  )
    with AutoCloseable {

  /**
   * Closing the handler closes the prepared statement it was built with.
   */
  override def close(): Unit = opPreparedStmt.close()
}

object CnchJdbcRowDataLookupOperationHandler {
  def apply(
             tableName: String,
             fieldNames: Array[String],
             fieldTypes: Array[DataType],
             keyNames: Array[String],
             jdbcConnection: CnchJdbcConnectionOctopus
           ) = applyImpl(
    tableName,
    fieldNames,
    fieldTypes,
    keyNames,
    Array.empty,
    jdbcConnection
  )

  /**
   * A null querySettings string gives no extra settings, the same as the first overload; any other
   * string goes through ClickHouseSetting.parse.
   */
  def apply(
             tableName: String,
             fieldNames: Array[String],
             fieldTypes: Array[DataType],
             keyNames: Array[String],
             querySettings: String,
             jdbcConnection: CnchJdbcConnectionOctopus
           ) = applyImpl(
    tableName,
    fieldNames,
    fieldTypes,
    keyNames,
    Option(querySettings)
      .map(ClickHouseSetting.parse)
      .getOrElse(Array.empty),
    jdbcConnection
  )

  private def applyImpl(
                         tableName: String,
                         fieldNames: Array[String],
                         fieldTypes: Array[DataType],
                         keyNames: Array[String],
                         querySettings: Array[ClickHouseSetting.Raw],
                         jdbcConnection: CnchJdbcConnectionOctopus
                       ) = {

    // Names and types are paired by position, so a length mismatch fails here with
    // IllegalArgumentException before any SQL is built.
    require(fieldNames.length == fieldTypes.length, s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})")

    // The caller's settings are appended after the common lookup settings.
    val sqlLookup = ClickHouseSqlUtils.sqlLookupWithSettings(
      tableName,
      fieldNames,
      keyNames,
      ByteHouseCdwSqlUtils.commonLookupSettings ++ querySettings
    )
    val keyTypes = keyNames
      .map(n => {
        // Each key takes the type of the first field with the same name. For example, with fields
        // (id, name), types (BIGINT, STRING) and key name, the key type is STRING.
        val i = fieldNames.indexOf(n)
        if (i < 0)
          throw new IllegalStateException(s"Unknown colum name for lookup: $n")
        else fieldTypes(i)
      })

    // for lookup, the input params are only keys, which means there is no sharding columns
    // as a result, any worker/task can simply pick a host to dispatch queries of all partitions

    val sql: JdbcPreparedStatement.By = sqlLookup
    // The statement receives a function rather than a fixed URL list, so it can ask discovery for
    // hosts whenever it calls that function.
    val discovery = new CnchShardDiscovery(jdbcConnection.cnchJdbcConfig)

    new CnchJdbcRowDataLookupOperationHandler(
      new CnchJdbcPreparedStatementOctopus(
        sql,
        () => discovery.retrieveUrls()
        , jdbcConnection.cnchJdbcConfig
      ),
      new CnchRowSerializer(
        keyNames,
        keyTypes,
        None,
        false,
        false,
        jdbcConnection
      ),
      new ResultSetRowDataConstructor(fieldNames, fieldTypes)
    )
  }

}
