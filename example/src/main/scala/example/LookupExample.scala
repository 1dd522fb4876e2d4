/*
 * Creates an orders table, writes three rows through the cached flush handler, and builds from the
 * cached schema a lookup keyed by customer alone. It prints the orders of two customers, then the
 * table's row count read through a separate JDBC connection, and closes each resource it opened,
 * the connector's connection last.
 */
package example

import java.sql.DriverManager

import com.bytedance.bytehouse.flink.connector.cnch.jdbc._
import com.bytedance.bytehouse.jdbc.LazyStatement
import org.apache.flink.table.data.{DecimalData, GenericRowData, StringData}

import scala.collection.JavaConverters._

/** Looks up rows by key in a table of the stand-in cluster (stubs), and prints the table's size. */
object LookupExample {
  def main(args: Array[String]): Unit = {
    val config = CnchJdbcConfig("jdbc:clickhouse://localhost:9000,localhost:9001/shop", "default", "")
    val connection = new CnchJdbcConnectionOctopus(config)
    connection.execute("CREATE TABLE orders (id INT, customer VARCHAR, amount DECIMAL(10, 2))")
    // Each tuple is id, customer and amount as decimal text; the first customer has two orders.
    val rows = Seq((1, "ann", "9.50"), (2, "bob", "20.00"), (3, "ann", "4.25"))
    connection.getCachedFlushHandler("shop", "orders").flush(rows.map { case (id, customer, amount) =>
      GenericRowData.of(Int.box(id), StringData.fromString(customer),
        DecimalData.fromBigDecimal(new java.math.BigDecimal(amount), 10, 2))
    })

    val schema = connection.getCachedResolvedSchema("shop", "orders")
    // Keyed only by customer, so one lookup can return several rows.
    val lookup = CnchJdbcRowDataLookupOperationHandler(
      "orders", schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray, Array("customer"), connection)
    for (customer <- Seq("ann", "bob")) {
      println(s"orders of $customer: ${lookup.lookup(GenericRowData.of(StringData.fromString(customer))).mkString(", ")}")
    }
    lookup.close()

    // Opened from the configured url, apart from the connector's own connection.
    val jdbc = DriverManager.getConnection(config.url, config.user, config.password)
    // Prints 3, the rows flushed above.
    println(s"rows in orders: ${CnchJdbcStatement.tableSizeOf("orders")(new LazyStatement(jdbc))}")
    jdbc.close()
    connection.close()
  }
}
