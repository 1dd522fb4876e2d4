package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.PreparedStatement
import java.time.LocalDate

import org.apache.flink.table.data.{DecimalData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot

/**
 * Binds a row's fields, in order, as a statement's parameters, each turned from Flink's internal
 * value into a JDBC value by its type. The third to sixth parameters are taken as the lookup passes
 * them; nothing reads them yet.
 */
final class CnchRowSerializer(fieldNames: Array[String],
                              fieldTypes: Array[DataType],
                              reserved: Option[Any],
                              reservedFlag1: Boolean,
                              reservedFlag2: Boolean,
                              jdbcConnection: CnchJdbcConnectionOctopus) {

  private val getters = fieldTypes.zipWithIndex.map { case (t, i) => RowData.createFieldGetter(t.getLogicalType, i) }

  def serialize(row: RowData, statement: PreparedStatement): Unit =
    getters.indices.foreach(i => statement.setObject(i + 1, toJdbc(getters(i).getFieldOrNull(row), fieldTypes(i))))

  private def toJdbc(value: AnyRef, fieldType: DataType): AnyRef = value match {
    case s: StringData => s.toString
    case d: DecimalData => d.toBigDecimal
    case t: TimestampData => t.toLocalDateTime
    case d: Integer if fieldType.getLogicalType.getTypeRoot == LogicalTypeRoot.DATE => LocalDate.ofEpochDay(d.longValue)
    case other => other
  }
}
