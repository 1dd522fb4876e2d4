package com.bytedance.bytehouse.flink.table.util

import java.sql.ResultSet
import java.time.{LocalDate, LocalDateTime}

import org.apache.flink.table.data.{DecimalData, GenericRowData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.DecimalType

/**
 * The current row of a ResultSet as RowData: each field is read by its name as its type's Java
 * class, then turned into Flink's internal value.
 */
class ResultSetRowDataConstructor(fieldNames: Array[String], fieldTypes: Array[DataType]) {

  def construct(rs: ResultSet): RowData = GenericRowData.of(fieldNames.indices.map(i =>
    toInternal(rs.getObject(fieldNames(i), fieldTypes(i).getConversionClass.asInstanceOf[Class[AnyRef]]), fieldTypes(i))
  ): _*)

  private def toInternal(value: AnyRef, fieldType: DataType): AnyRef = (value, fieldType.getLogicalType) match {
    case (s: String, _) => StringData.fromString(s)
    case (d: java.math.BigDecimal, t: DecimalType) => DecimalData.fromBigDecimal(d, t.getPrecision, t.getScale)
    case (t: LocalDateTime, _) => TimestampData.fromLocalDateTime(t)
    case (d: LocalDate, _) => Int.box(d.toEpochDay.toInt)
    case (other, _) => other
  }
}
