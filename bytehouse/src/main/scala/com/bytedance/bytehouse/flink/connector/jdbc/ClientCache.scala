/*
 * Memoizes per-table JDBC resources (batch flush handlers, Flink row constructors, resolved
 * schemas and column positions) in four lazily built Caffeine loading caches that share one size
 * and TTL setting. Subclasses supply how a flush handler is created and how a schema is fetched,
 * and the other caches are derived from the schema cache. A column position goes through the
 * table's column names to its full resolved schema, and a row constructor is built from a cached
 * schema. Settings must be applied before any cache is first used, because the first createCache
 * call marks the caches as instantiated and later setters then fail their require.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import bytehouse.shaded.com.github.benmanes.caffeine.cache.{CacheLoader, Caffeine, LoadingCache, RemovalListener}
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.commons.JsonUtils.Implicits._
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.atomic._
import com.bytedance.bytehouse.flink.connector.jdbc.ClientCache._
import com.bytedance.bytehouse.flink.table.data.RowDataConstructor
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import java.time.Duration
import java.util.UUID
import scala.collection.JavaConverters._
import scala.concurrent.duration.{DurationLong, Duration => ScalaDuration}

trait ClientCache {

  @transient
  private lazy val log = LogManager.getLogger()

  @transient
  protected lazy val cacheId: String = String valueOf UUID.randomUUID()

  @transient
  final protected lazy val isCacheInstantiated = Atomic(false)

  /**
   * The guard avoids forcing the lazy cache fields just to empty them. Invalidating the flush
   * handler cache runs its removal listener, which closes every handler, and Caffeine by default
   * runs that listener on its executor, so the closing may finish after this returns.
   */
  protected def clearCaches(): Unit = if (isCacheInstantiated()) {
    cacheFlushHandler.invalidateAll()
    cacheRowDataConstructor.invalidateAll()
    cacheTableColumnPosition.invalidateAll()
    cacheResolvedSchema.invalidateAll()
  }

  final protected def createCache[K <: AnyRef, V <: AnyRef](
    loader: CacheLoader[K, V],
    removalListener: RemovalListener[K, V],
  ): LoadingCache[K, V] = {
    // Only the first cache built logs the settings. The other three reuse the same values because
    // the setters refuse changes from here on.
    if (!isCacheInstantiated()) {
      val settings = Map(
        "maxSize" -> cacheMaxSize(),
        "ttlMs" -> cacheTtl().map(_.toMillis),
      )
      isCacheInstantiated := true
      log.info(s"[CACHE-$cacheId] Instantiated: ${settings.toJson}")
    }
    // Each limit is applied only when set. With None the cache has no size bound, and entries
    // never expire by time. expireAfterWrite counts from load, not from last access.
    Caffeine.newBuilder
      .tap(cb => cacheMaxSize() foreach cb.maximumSize)
      .tap(cb => cacheTtl() foreach cb.expireAfterWrite)
      .removalListener(removalListener)
      .build(loader)
  }

  final private val cacheMaxSize = Atomic(Option.empty[Long])

  final def setCacheMaxSize(size: Long): Unit = {
    require(
      !isCacheInstantiated(),
      "Cache settings cannot be modified once the cache has been instantiated"
    )
    // A negative size becomes None, so setCacheMaxSize(-1) removes the bound instead of failing.
    cacheMaxSize := Option(size).filter(_ >= 0)
  }

  final private val cacheTtl = Atomic(Option.empty[Duration])

  final def disableCacheTtl(): Unit = {
    require(
      !isCacheInstantiated(),
      "Cache settings cannot be modified once the cache has been instantiated"
    )
    cacheTtl := None
  }

  final def setCacheTtl(ttl: Duration): Unit = {
    require(
      !isCacheInstantiated(),
      "Cache settings cannot be modified once the cache has been instantiated"
    )
    // Option turns a null ttl into None, which has the same effect as disableCacheTtl.
    cacheTtl := Option(ttl)
  }

  final def setCacheTtl(ttl: ScalaDuration): Unit = setCacheTtl(ttl.asJava)

  /**
   * For example, 5000 becomes a 5-second Scala duration and is then converted to a
   * java.time.Duration by the overload above.
   */
  final def setCacheTtlMillis(ttlMs: Long): Unit = setCacheTtl(ttlMs.millis)

  /**
   * Invalidate all caches related to the specified table,
   * - FlushHandler
   * - RowDataConstructor
   * - ColumnPosition
   * - ResolvedSchema
   *
   * @param dbName    db name
   * @param tableName table name
   */
  def invalidateTableCaches(dbName: String, tableName: String): Unit = {
    // The flush handler cache is keyed by the table alone, so one invalidate is enough. The other
    // three are keyed by column lists or column names, so every key that belongs to the table has
    // to be found by scanning the cache's map view.
    val dbTable = QualifiedTableName(dbName, tableName)
    cacheFlushHandler invalidate dbTable
    cacheRowDataConstructor.asMap().asScala.keySet
      .filter(_.dbTable == dbTable)
      .foreach(cacheRowDataConstructor.invalidate)
    cacheTableColumnPosition.asMap().asScala.keySet
      .filter(_.dbTable == dbTable)
      .foreach(cacheTableColumnPosition.invalidate)
    cacheResolvedSchema.asMap().asScala.keySet
      .filter(_.dbTable == dbTable)
      .foreach(cacheResolvedSchema.invalidate)
  }

  final def getCachedFlushHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData] =
    cacheFlushHandler get QualifiedTableName(dbName, tableName)

  @transient
  lazy private val cacheFlushHandler: LoadingCache[QualifiedTableName, JdbcBatchFlushOperationHandler[RowData]] =
    createCache(
      loader = { dbTable =>
        log.info(s"[CACHE-$cacheId] Adding flush handler into cache for table $dbTable ...")
        newJdbcBatchFlushOperationHandler(dbTable.dbName, dbTable.tableName)
      },
      removalListener = { (dbTable, handler, cause) =>
        // Closes the handler for every removal cause (size eviction, expiry, explicit
        // invalidation). A handler returned earlier by getCachedFlushHandler can therefore be
        // closed while a caller still holds it.
        handler.close()
        log.info(s"[CACHE-$cacheId] Removed flush handler from cache for table $dbTable: $cause")
      },
    )

  protected def newJdbcBatchFlushOperationHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData]

  final def getCachedRowDataConstructor(dbName: String, tableName: String): RowDataConstructor =
    getCachedRowDataConstructor(dbName, tableName, Array.empty)

  final def getCachedRowDataConstructor(dbName: String, tableName: String, columnNamesIncluded: Array[String]): RowDataConstructor =
    getCachedRowDataConstructor(QualifiedTableName(dbName, tableName), columnNamesIncluded)

  final def getCachedRowDataConstructor(dbTable: QualifiedTableName, columnNamesIncluded: Array[String]): RowDataConstructor =
    // The array is wrapped in a key that compares contents, so equal column lists share one
    // constructor.
    QualifiedColumnNameList(dbTable, columnNamesIncluded) |> cacheRowDataConstructor.get

  @transient
  lazy private val cacheRowDataConstructor: LoadingCache[QualifiedColumnNameList, RowDataConstructor] =
    createCache(
      loader = { key =>
        log.info(s"[CACHE-$cacheId] Adding RowDataConstructor into cache for table $key ...")
        // Loading a constructor may in turn load the schema under the same key. Invalidating only
        // the schema cache leaves constructors built from the old schema in place.
        RowDataConstructor(getCachedResolvedSchema(key.dbTable, key.colNames))
      },
      removalListener = { (key, _, cause) =>
        log.info(s"[CACHE-$cacheId] Removed RowDataConstructor from cache for table $key: $cause")
      },
    )

  final def getCachedTableColumnPosition(dbName: String, tableName: String, colName: String): Int =
    getCachedTableColumnPosition(QualifiedTableName(dbName, tableName), colName)

  final def getCachedTableColumnPosition(dbTable: QualifiedTableName, colName: String): Int =
    QualifiedColumnName(dbTable, colName) |> cacheTableColumnPosition.get

  @transient
  lazy private val cacheTableColumnPosition: LoadingCache[QualifiedColumnName, Integer] =
    createCache(
      loader = { key =>
        log.info(s"[CACHE-$cacheId] Adding position of column $key into cache...")
        // indexOf gives -1 for a column the schema lacks, and that -1 is cached like a real
        // position until invalidation or expiry. The value is boxed because cache values must be
        // reference types.
        getCachedTableColumnNames(key.dbTable).indexOf(key.colName) |> Int.box
      },
      removalListener = { (key, _, cause) =>
        log.info(s"[CACHE-$cacheId] Removed position of column $key from cache: $cause")
      },
    )

  final def getCachedTableColumnNames(dbTable: QualifiedTableName): java.util.List[String] =
    getCachedTableColumnNames(dbTable.dbName, dbTable.tableName)

  final def getCachedTableColumnNames(dbName: String, tableName: String): java.util.List[String] =
    // Uses the empty column list key, so names come from whatever retrieveTableResolvedSchema
    // returns for an empty list.
    getCachedResolvedSchema(dbName, tableName).getColumnNames

  final def getCachedResolvedSchema(dbName: String, tableName: String): ResolvedSchema =
    getCachedResolvedSchema(dbName, tableName, Array.empty)

  final def getCachedResolvedSchema(dbName: String, tableName: String, columnNamesIncluded: Array[String]): ResolvedSchema =
    getCachedResolvedSchema(QualifiedTableName(dbName, tableName), columnNamesIncluded)

  final def getCachedResolvedSchema(dbTable: QualifiedTableName, columnNamesIncluded: Array[String]): ResolvedSchema =
    QualifiedColumnNameList(dbTable, columnNamesIncluded) |> cacheResolvedSchema.get

  @transient
  lazy private val cacheResolvedSchema: LoadingCache[QualifiedColumnNameList, ResolvedSchema] =
    createCache(
      loader = { key =>
        log.info(s"[CACHE-$cacheId] Adding ResolvedSchema into cache for table $key ...")
        retrieveTableResolvedSchema(key)
      },
      removalListener = { (key, _, cause) =>
        log.info(s"[CACHE-$cacheId] Removed ResolvedSchema from cache for table $key: $cause")
      },
    )

  /**
   * Called only by the schema cache loader, once per distinct table and column list until that
   * entry is removed.
   */
  protected def retrieveTableResolvedSchema(qualifiedColumnNames: QualifiedColumnNameList): ResolvedSchema

}

object ClientCache {

  final case class QualifiedTableName(dbName: String, tableName: String) {
    /**
     * Written to agree with the equals below, so keys built from equal names hash alike.
     */
    override def hashCode(): Int = 31 * dbName.hashCode + tableName.hashCode
    override def equals(obj: scala.Any): Boolean = obj match {
      case QualifiedTableName(anotherDbName, anotherTableName) =>
        dbName == anotherDbName && tableName == anotherTableName
      case _ => false
    }
    /**
     * Used in every cache log line to name the table.
     */
    override def toString(): String = s"${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}"
  }

  final case class QualifiedColumnName(dbTable: QualifiedTableName, colName: String) {
    override def hashCode(): Int = 31 * dbTable.hashCode + colName.hashCode
    override def equals(obj: scala.Any): Boolean = obj match {
      case QualifiedColumnName(anotherTable, anotherColName) =>
        dbTable == anotherTable && colName == anotherColName
      case _ => false
    }
    override def toString(): String = s"${colName.backQuotedIfNot} of table $dbTable"
  }

  final case class QualifiedColumnNameList(dbTable: QualifiedTableName, colNames: Array[String]) {
    /**
     * Arrays compare by identity, so the hash and sameElements use the contents instead. ["a","b"]
     * and a fresh ["a","b"] are one key, while ["b","a"] is a separate entry. An array must not be
     * changed after it is used as a key, since its hash depends on the elements.
     */
    override def hashCode(): Int = colNames.foldLeft(dbTable.hashCode)((acc, x) => 31 * acc + x.hashCode)
    override def equals(obj: scala.Any): Boolean = obj match {
      case QualifiedColumnNameList(anotherTable, anotherColNames) =>
        dbTable == anotherTable && (colNames sameElements anotherColNames)
      case _ => false
    }
    override def toString(): String =
      // An empty list prints only the table, as in the schema and column-position logs. Otherwise
      // " with columns [a, b]" is appended.
      s"$dbTable" + (if (colNames.isEmpty) "" else s" with columns ${colNames.mkString("[", ", ", "]")}")
  }

}
