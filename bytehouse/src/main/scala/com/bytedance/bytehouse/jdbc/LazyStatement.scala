package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, Statement}

/** Creates its statement on the connection at the first call, then gives that one each time. */
final class LazyStatement(connection: Connection) {
  private lazy val statement = connection.createStatement()

  def apply(): Statement = statement
}
