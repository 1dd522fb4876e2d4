package com.bytedance.bytehouse.flink.connector.cnch.jdbc

/** The url is `jdbc:clickhouse://host:port[,host:port...]/database`. */
final case class CnchJdbcConfig(url: String, user: String, password: String)
