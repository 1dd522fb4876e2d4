/*
 * Opens one JDBC connection the first time anything needs it, to a host picked at random among
 * those listed in the configured url, and builds everything on it. Query execution goes through a
 * JdbcRowDataQueryExecutionHandler on that connection, the per-table flush handlers prepare their
 * INSERT on it, and table schemas are read from the metadata of empty queries run through it.
 * Closing clears the caches and then closes the query side.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.{ResultSetMetaData, Types}

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.jdbc.ClientCache.{QualifiedColumnNameList, QualifiedTableName}
import com.bytedance.bytehouse.flink.connector.jdbc.{ClientCache, JdbcBatchFlushOperationHandler, JdbcQueryExecutable, JdbcRowDataQueryExecutionHandler}
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._

/**
 * The connector's connection to the cluster. Query execution, the flush handlers and the schema
 * lookups of the caches share one JDBC connection to one of the hosts of the configured url.
 */
final class CnchJdbcConnectionOctopus(val cnchJdbcConfig: CnchJdbcConfig)
  extends ClientCache with JdbcQueryExecutable with AutoCloseable {

  private lazy val connection =
    CnchJdbcPreparedStatementOctopus.connectToAnyOf(new CnchShardDiscovery(cnchJdbcConfig).retrieveUrls(), cnchJdbcConfig)

  /**
   * Also lazy; creating it is what first opens the connection.
   */
  override protected lazy val queryHandler: JdbcRowDataQueryExecutionHandler = new JdbcRowDataQueryExecutionHandler(connection)

  /**
   * The INSERT lists every column of the cached schema in schema order, and the serializer's
   * getters bind field i of a row to placeholder i + 1, so rows must hold their fields in the
   * table's column order.
   */
  override protected def newJdbcBatchFlushOperationHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData] = {
    val schema = getCachedResolvedSchema(dbName, tableName)
    val fieldNames = schema.getColumnNames.asScala.toArray
    val columns = ClickHouseSqlUtils.prepareSqlColumnName(fieldNames)
    // None and the two false flags fill the parameters that the serializer never reads.
    val serializer = new CnchRowSerializer(fieldNames, schema.getColumnDataTypes.asScala.toArray, None, false, false, this)
    new JdbcBatchFlushOperationHandler[RowData](
      connection.prepareStatement(
        s"INSERT INTO ${QualifiedTableName(dbName, tableName)} (${columns.colNames}) VALUES (${columns.placeholders})"
      ),
      serializer.serialize
    )
  }

  /** Reads the columns from the metadata of a query that returns no rows. */
  override protected def retrieveTableResolvedSchema(key: QualifiedColumnNameList): ResolvedSchema = {
    // No requested names select all columns; otherwise the names are backquoted and kept in the
    // requested order, so asking for amount and id gives that order, not the table's.
    val columns = if (key.colNames.isEmpty) "*" else ClickHouseSqlUtils.prepareSqlColumnName(key.colNames).colNames
    // WHERE 1 = 0 matches no row, so only the metadata comes back.
    val rs = executeQuery(s"SELECT $columns FROM ${key.dbTable} WHERE 1 = 0")
    // Closing the result set also closes its statement, since executeQuery marks the statement
    // closeOnCompletion.
    try {
      val md = rs.getMetaData
      // JDBC columns are 1-based; each column's label becomes its name.
      ResolvedSchema.of((1 to md.getColumnCount).map(i => Column.physical(md.getColumnLabel(i), dataTypeOf(md, i))): _*)
    } finally rs.close()
  }

  /**
   * CHAR and VARCHAR both become STRING, losing the length; JDBC FLOAT is double precision, so
   * only REAL maps to FLOAT. DECIMAL keeps precision and scale, as in DECIMAL(10, 2), and a
   * timestamp's scale becomes its fractional-second precision, as in TIMESTAMP(3); any other type
   * makes the whole schema lookup fail.
   */
  private def dataTypeOf(md: ResultSetMetaData, i: Int): DataType = md.getColumnType(i) match {
    case Types.CHAR | Types.VARCHAR => DataTypes.STRING()
    case Types.BOOLEAN => DataTypes.BOOLEAN()
    case Types.TINYINT => DataTypes.TINYINT()
    case Types.SMALLINT => DataTypes.SMALLINT()
    case Types.INTEGER => DataTypes.INT()
    case Types.BIGINT => DataTypes.BIGINT()
    case Types.REAL => DataTypes.FLOAT()
    case Types.FLOAT | Types.DOUBLE => DataTypes.DOUBLE()
    case Types.DECIMAL | Types.NUMERIC => DataTypes.DECIMAL(md.getPrecision(i), md.getScale(i))
    case Types.DATE => DataTypes.DATE()
    case Types.TIMESTAMP => DataTypes.TIMESTAMP(md.getScale(i))
    case _ => throw new UnsupportedOperationException(s"Column ${md.getColumnLabel(i)} has an unsupported type: ${md.getColumnTypeName(i)}")
  }

  override def close(): Unit = {
    clearCaches()
    closeQueryExecutable()
  }
}
