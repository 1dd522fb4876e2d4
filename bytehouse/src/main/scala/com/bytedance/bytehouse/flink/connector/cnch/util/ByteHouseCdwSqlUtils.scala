package com.bytedance.bytehouse.flink.connector.cnch.util

import com.bytedance.bytehouse.clickhouse.ClickHouseSetting

object ByteHouseCdwSqlUtils {
  /** Sent before a caller's own settings with every lookup; none so far. */
  val commonLookupSettings: Array[ClickHouseSetting.Raw] = Array.empty
}
