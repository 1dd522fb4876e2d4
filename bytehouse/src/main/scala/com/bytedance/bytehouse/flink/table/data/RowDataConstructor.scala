package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.table.catalog.ResolvedSchema

import scala.collection.JavaConverters._

/** Reads the columns of a table's schema from a ResultSet row. */
final class RowDataConstructor(schema: ResolvedSchema)
  extends ResultSetRowDataConstructor(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)

object RowDataConstructor {
  def apply(schema: ResolvedSchema): RowDataConstructor = new RowDataConstructor(schema)
}
