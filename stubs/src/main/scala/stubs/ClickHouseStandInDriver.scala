package stubs

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, Statement}
import java.util.Properties
import java.util.logging.Logger

/**
 * A stand-in for a ClickHouse-compatible cluster, for the tests and the example: a JDBC driver for
 * `jdbc:clickhouse://host:port[,host:port...]/database` that hands every statement on to an
 * in-memory H2 database named after the cluster database, so that every host sees the same tables.
 * The cluster database is also the default schema there, so `database`.`table` resolves too.
 * Before handing SQL on it drops the trailing SETTINGS clause, which H2 can't parse.
 */
final class ClickHouseStandInDriver extends Driver {
  DriverManager.registerDriver(this)

  private val UrlPattern = "jdbc:clickhouse://[^/]+/([^/?;]+).*".r

  override def connect(url: String, info: Properties): Connection = url match {
    case UrlPattern(db) =>
      val schema = db.replace("\"", "\"\"")
      val h2 = DriverManager.getConnection(
        s"jdbc:h2:mem:$db;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;" +
          s"""INIT=CREATE SCHEMA IF NOT EXISTS "$schema"\\;SET SCHEMA "$schema""""
      )
      ClickHouseStandInDriver.droppingSettings(h2, classOf[Connection])
    case _ => null
  }

  override def acceptsURL(url: String): Boolean = url.startsWith("jdbc:clickhouse://")

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty

  override def getMajorVersion: Int = 0

  override def getMinorVersion: Int = 1

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = Logger.getLogger("stubs")
}

object ClickHouseStandInDriver {
  private val TakesSql = Set("prepareStatement", "execute", "executeQuery", "executeUpdate", "addBatch")
  private val Settings = "(?is)\\s+SETTINGS\\s+\\w+\\s*=.*$"

  /** Rewrites the SQL that a call hands on, and wraps the statements that createStatement makes. */
  private def droppingSettings[T](target: T, as: Class[T]): T =
    as.cast(Proxy.newProxyInstance(as.getClassLoader, Array(as), new InvocationHandler {
      override def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
        if (args != null && TakesSql(method.getName)) args(0) match {
          case sql: String => args(0) = sql.replaceAll(Settings, "")
          case _ =>
        }
        try method.invoke(target, Option(args).getOrElse(Array.empty[AnyRef]): _*) match {
          case stmt: Statement if method.getName == "createStatement" => droppingSettings(stmt, classOf[Statement])
          case result => result
        } catch {
          case e: InvocationTargetException => throw e.getCause
        }
      }
    }))
}
