/*
 * Builds the SQL text the connector sends: a backquoted column list with one ? placeholder per
 * column, a keyed SELECT with an optional SETTINGS clause, and a row count. Each name goes through
 * backQuotedIfNot, so a name that is already backquoted is not quoted twice.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.commons.StringOps

object ClickHouseSqlUtils {

  final case class SqlColumnNames(colNames: String, placeholders: String)

  /**
   * For Array("a", "`b`") colNames is "`a`, `b`" and placeholders is "?, ?"; an empty array gives
   * two empty strings.
   */
  def prepareSqlColumnName(fieldNames: Array[String]): SqlColumnNames =
    SqlColumnNames(fieldNames.map(_.backQuotedIfNot).mkString(", "), fieldNames.map(_ => "?").mkString(", "))

  def sqlLookupWithSettings(tableName: String,
                            fieldNames: Array[String],
                            keyNames: Array[String],
                            settings: TraversableOnce[ClickHouseSetting[_]])
  : String = {
    // The settings are traversed only here, once, so a one-shot iterator works; no settings leave
    // the string empty and drop the SETTINGS clause.
    val settingList = settings.map(_.toSqlString).mkString(", ")
    // For table t, fields a and b, keys dt and id and one setting max_threads=2 this gives SELECT
    // `a`, `b` FROM `t` WHERE `dt` = ? AND `id` = ? SETTINGS max_threads=2.
    s"SELECT ${prepareSqlColumnName(fieldNames).colNames} FROM ${tableName.backQuotedIfNot}" +
      s" WHERE ${keyNames.map(_.backQuotedIfNot + " = ?").mkString(" AND ")}" +
      (if (settingList.isEmpty) "" else s" SETTINGS $settingList")
  }

  def sqlCountRows(tableName: String): String = s"SELECT count(*) AS total FROM ${tableName.backQuotedIfNot}"
}
