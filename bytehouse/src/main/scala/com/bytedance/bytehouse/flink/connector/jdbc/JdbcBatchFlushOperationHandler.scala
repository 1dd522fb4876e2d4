package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.PreparedStatement

/** Writes batches of rows through an INSERT statement, each row's values bound by bind. */
final class JdbcBatchFlushOperationHandler[T](statement: PreparedStatement, bind: (T, PreparedStatement) => Unit)
  extends AutoCloseable {

  def flush(rows: Iterable[T]): Unit = synchronized {
    rows.foreach { row =>
      bind(row, statement)
      statement.addBatch()
    }
    statement.executeBatch()
  }

  override def close(): Unit = statement.close()
}
