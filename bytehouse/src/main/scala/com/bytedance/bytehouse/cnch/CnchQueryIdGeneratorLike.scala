package com.bytedance.bytehouse.cnch

import java.util.UUID

trait CnchQueryIdGeneratorLike {
  def queryIdPrefix: Option[String]

  /** A new unique query id, starting with the prefix when there is one. */
  def generateQueryId(): String = queryIdPrefix.getOrElse("") + UUID.randomUUID()
}
