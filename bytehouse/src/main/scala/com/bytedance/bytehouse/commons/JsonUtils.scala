/*
 * Serializes any value to JSON text through one Jackson mapper that also handles Scala types
 * through DefaultScalaModule.
 */
package com.bytedance.bytehouse.commons

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

object JsonUtils {

  /**
   * Built at the first toJson call and then shared by every call.
   */
  private lazy val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  object Implicits {

    implicit final class JsonOps(private val value: Any) extends AnyVal {
      def toJson: String = mapper.writeValueAsString(value)
    }
  }
}
