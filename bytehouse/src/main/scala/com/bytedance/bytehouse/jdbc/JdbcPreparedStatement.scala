package com.bytedance.bytehouse.jdbc

object JdbcPreparedStatement {
  /** What a statement is prepared from: its SQL. */
  type By = String
}
