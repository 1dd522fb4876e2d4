package com.bytedance.bytehouse.clickhouse

final case class ClickHouseSetting[T](name: String, value: T) {
  def toSqlString: String = s"$name=$value"
}

object ClickHouseSetting {
  /** A setting as written in a settings string; its value is already SQL. */
  type Raw = ClickHouseSetting[String]

  /** For example, `max_threads=2, max_block_size=100`. */
  def parse(settings: String): Array[Raw] =
    settings.split(',').map(_.trim).filter(_.nonEmpty).map(_.split("=", 2) match {
      case Array(name, value) if name.trim.nonEmpty => ClickHouseSetting(name.trim, value.trim)
      case _ => throw new IllegalArgumentException(s"Invalid setting in: $settings")
    })
}
