/*
 * Pins the exact INSERT text that sqlUpsertPartial builds from a table and fields, with two added
 * columns and a placeholder for each, both without settings and with settings parsed from a
 * string. Also checks that blank table or field names, no fields and a setting without = are
 * refused with IllegalArgumentException.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSetting
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CnchUpsertPartialSqlUtilsTest {

  @Test
  def insertsTheFieldsAndTheAddOnColumnsWithoutAndWithSettings(): Unit = {
    // "`b`" is already backquoted and stays; the added columns stay unquoted.
    assertEquals(
      "INSERT INTO `t` (`a`, `b`, _update_columns_, _delete_flag_) VALUES (?, ?, ?, ?)",
      CnchUpsertPartialSqlUtils.sqlUpsertPartial("t", Array("a", "`b`"))
    )
    // parse trims each part and drops the empty one after the trailing comma, giving max_threads=2
    // and insert_quorum=1; "`t`" stays as given.
    assertEquals(
      "INSERT INTO `t` (`a`, _update_columns_, _delete_flag_) FORMAT VALUES SETTINGS max_threads=2, insert_quorum=1 (?, ?, ?)",
      CnchUpsertPartialSqlUtils.sqlUpsertPartial("`t`", Array("a"), ClickHouseSetting.parse(" max_threads = 2,insert_quorum=1,"))
    )
  }

  @Test
  def refusesBlankNamesAndMalformedSettings(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => CnchUpsertPartialSqlUtils.sqlUpsertPartial(" ", Array("a")))
    assertThrows(classOf[IllegalArgumentException], () => CnchUpsertPartialSqlUtils.sqlUpsertPartial("t", Array("a", " ")))
    assertThrows(classOf[IllegalArgumentException], () => CnchUpsertPartialSqlUtils.sqlUpsertPartial("t", Array.empty))
    assertThrows(classOf[IllegalArgumentException], () => ClickHouseSetting.parse("max_threads"))
  }
}
