/*
 * Runs one keyed query: the key serializer binds the key row's fields into the prepared
 * statement's parameters, and each returned row becomes RowData.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbcPreparedStatementOctopus, CnchRowSerializer}
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.table.data.RowData

class JdbcRowDataLookupOperationHandler(opPreparedStmt: CnchJdbcPreparedStatementOctopus,
                                        keyRowSerializer: CnchRowSerializer,
                                        rowDataConstructor: ResultSetRowDataConstructor) {

  /** Every row that matches the key. */
  def lookup(key: RowData): Seq[RowData] = {
    // The key row's fields must follow the order of the statement's ? placeholders.
    val rs = opPreparedStmt.executeQuery(keyRowSerializer.serialize(key, _))
    // toList reads every row before finally closes the result set, where a lazy iterator would
    // read after close; no match gives Nil.
    try Iterator.continually(rs).takeWhile(_.next()).map(rowDataConstructor.construct).toList
    finally rs.close()
  }
}
