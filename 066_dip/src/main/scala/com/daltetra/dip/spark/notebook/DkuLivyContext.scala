/*
 * Builds the Spark SQL session for a notebook context: Hive-backed unless the catalog is already
 * "in-memory", optionally switching to a metastore DB, and otherwise falling back to a plain
 * SparkSession. The companion object keeps one session for the process, a StdDaltetraSparkContext
 * and a map of in-progress SQL results. ss stays null until init runs.
 */
package com.daltetra.dip.spark.notebook

import com.daltetra.dip.remoterun
import com.daltetra.dip.spark._
import com.daltetra.dip.spark.compat._
import com.daltetra.dip.utils.ExceptionUtils
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Row, DataFrame, SQLContext, SparkSession}

import scala.util.{Try, Failure, Success}

trait DkuSparkSQLContext {
  val runDir = remoterun.getLocalRunFile(".").getAbsoluteFile
  val logger = Logger.getLogger("dku.spark.livy.context")

  def setupSparkSession(sc: SparkContext, hiveConfig: Map[String, String], hiveDB: Option[String]): SparkSession = {
    // Null when the setting is absent, so the fallback branches only put back a value that existed
    // here.
    val currentCatalogImplementation = sc.getConf.get("spark.sql.catalogImplementation", null)

    if ("in-memory".equals(currentCatalogImplementation)) {
      SparkSession.builder().getOrCreate()
    } else {
      instantiateHiveContext(hiveConfig, sc) match {
        case Success(hiveContext) =>
          Try {
            // Empty DB names are skipped, so no USE runs for them; a failing USE drops to the
            // fallback below.
            hiveDB.filterNot(_.isEmpty).foreach { db =>
              logger.info(s"Hive metastore DB: $db")
              hiveContext.sql(s"USE $db")
            }
            hiveContext.sparkSession
          } match {
            case Success(hiveContext) => hiveContext
            case Failure(e: Exception) => {
              if (currentCatalogImplementation != null) {
                sc.getConf.set("spark.sql.catalogImplementation", currentCatalogImplementation)
              }
              logger.warn("Could not instantiate HiveContext with desired db, falling back to SparkSession" + ExceptionUtils.getMessageWithCauses(e))
              SparkSession.builder().getOrCreate()
            }
          }

        // A required DB makes Hive failure fatal instead of falling back; init's global-metastore
        // path always passes Some.
        case Failure(e: Exception) if hiveDB.isDefined => {
          logger.error("Could not instantiate HiveContext, is Spark properly set up for Hadoop?", e)
          throw e
        }
        case Failure(e: Exception) => {
          if (currentCatalogImplementation != null) {
            sc.getConf.set("spark.sql.catalogImplementation", currentCatalogImplementation)
          }
          logger.warn("Could not instantiate HiveContext, falling back to SparkSession" + ExceptionUtils.getMessageWithCauses(e))
          SparkSession.builder().getOrCreate()
        }
      }
    }
  }
}

case class SparkSQLStatementInProgress(df: DataFrame, schema: StructType, iterator: Iterator[Row])

object DkuSparkSQLContext extends DkuSparkSQLContext {
  var ss: SparkSession = null

  val dsc = new StdDaltetraSparkContext()

  /**
   * Partially read SQL results keyed by string; LinkedHashMap iterates them in insertion order.
   */
  val sharedIterators = new java.util.LinkedHashMap[String, SparkSQLStatementInProgress]()

  def init(sc: SparkContext, useGlobalMetastore: Boolean, hiveDB: Option[String]) = {
    // Only the first call builds the session; later calls ignore their arguments. For example,
    // init(sc, true, None) requests DB "default".
    if (ss == null) {
      logger.info("Creating Spark SQL context")
      ss = if (!useGlobalMetastore) {
        setupSparkSession(sc, LocalMetastoreHiveConfig(runDir, "DkuLivyContext"), None)
      } else {
        setupSparkSession(sc, GlobalMetastoreHiveConfig("DkuLivyContext"), Some(hiveDB.getOrElse("default")))
      }
    }
  }
}
