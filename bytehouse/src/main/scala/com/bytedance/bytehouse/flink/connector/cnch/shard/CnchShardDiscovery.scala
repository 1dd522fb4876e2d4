package com.bytedance.bytehouse.flink.connector.cnch.shard

import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbcConfig

final class CnchShardDiscovery(config: CnchJdbcConfig) {
  private val UrlPattern = "(jdbc:clickhouse://)([^/]+)(.*)".r

  /** The JDBC url of each host of the configured url. */
  def retrieveUrls(): Seq[String] = config.url match {
    case UrlPattern(scheme, hosts, rest) => hosts.split(',').map(scheme + _.trim + rest).toSeq
    case url => throw new IllegalArgumentException(s"Invalid JDBC url: $url")
  }
}
