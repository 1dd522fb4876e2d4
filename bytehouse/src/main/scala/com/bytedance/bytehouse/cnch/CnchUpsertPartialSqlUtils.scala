/*
 * Builds a parameterized INSERT statement for partial upserts. It checks the table and field
 * names, takes the column list and placeholders for the fields from ClickHouseSqlUtils, and
 * appends two extra columns, each with its own "?" placeholder.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.{ClickHouseSetting, ClickHouseSqlUtils}
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.commons.StringOps

object CnchUpsertPartialSqlUtils {

  private final val UpdateColumnNames = "_update_columns_"

  def sqlUpsertPartial(tableName: String,
                       fieldNames: Array[String],
                       settings: TraversableOnce[ClickHouseSetting[_]] = Nil)
  : String = {
    require(tableName.nonBlank, "Table Name is required")
    require(
      fieldNames.nonEmpty && fieldNames.forall(_.nonBlank),
      "Field names must be provided and each of them cannot be blank"
    )

    val (columns, placeholders) = prepareSqlColumnNames(fieldNames)

    if (settings.isEmpty)
      s"INSERT INTO ${tableName.backQuotedIfNot} ($columns) VALUES ($placeholders)"
    else
      // With settings, FORMAT VALUES SETTINGS puts them between the column list and the
      // placeholder tuple.
      s"INSERT INTO ${tableName.backQuotedIfNot} ($columns) FORMAT VALUES SETTINGS ${
        settings
          .map(_.toSqlString)
          .mkString(", ")
      } ($placeholders)"
  }

  private def prepareSqlColumnNames(fields: Array[String]): (String, String) = {
    // The field columns come first and the two added columns follow, so a caller binds the field
    // values before the two added ones.
    ClickHouseSqlUtils.prepareSqlColumnName(fields)
      .pipe(fields =>
        (
          (fields.colNames +: addonColumns).mkString(", "),
          (fields.placeholders +: Seq.fill(addonColumns.size)("?")).mkString(", ")
        )
      )
  }

  /**
   * The size of this list sets how many extra "?" placeholders are added, two here.
   */
  private lazy val addonColumns: Seq[String] = List(UpdateColumnNames, "_delete_flag_")
}
