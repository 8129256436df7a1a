/*
 * Builds the Hive and Spark SQL property map for a metastore kept in an embedded Derby database
 * inside the job's own process. One entry point takes a run directory, and the other reads
 * "spark.dku.local.dir" from a SparkConf. Both delegate to get, which stores the database and
 * warehouse on disk under that directory when one is known. With no directory, get uses an
 * in-memory Derby database and fresh temporary directories. Every client-factory property name
 * listed by SparkConfigEnricher is pointed at the same Hive session client factory.
 */
package com.daltetra.dip.spark

import org.apache.spark.SparkConf
import com.daltetra.dip.recipes.code.spark.SparkConfigEnricher
import java.io.File
import java.nio.file.Files

object LocalMetastoreHiveConfig{
  val defaultName = "dku_hive_metastore"

  /**
   * The run-directory variant always has a path, so it always yields the on-disk form, with the
   * database in a "metastore" subfolder.
   */
  def apply(runDir: java.io.File, id: String) : Map[String,String] = {
    get(Some(runDir.getAbsolutePath), "metastore", id)
  }

  /**
   * If the SparkConf lacks "spark.dku.local.dir", the in-memory form is used under the name
   * defaultName.
   */
  def apply(conf: SparkConf, id: String): Map[String,String] = {
    get(conf.getOption("spark.dku.local.dir"), defaultName, id)
  }

  private def get(runDir: Option[String], metastoreDB: String, id: String) : Map[String,String] = {
    val (jdbcUrl, mwd, hresd) = runDir match {
      case Some(runDir) => ("jdbc:derby:" + new File(runDir, metastoreDB).getAbsolutePath + ";create=true", "file://" + new File(runDir, "mwd").getAbsolutePath, new File(runDir,"hive-resources").getAbsolutePath)
      // The name is appended straight after "memory", for example
      // "jdbc:derby:memorydku_hive_metastore;create=true"; each call creates two new temporary
      // directories.
      case None => ("jdbc:derby:memory" + metastoreDB + ";create=true", "file://" + Files.createTempDirectory("mwd").toFile.getAbsolutePath, Files.createTempDirectory("hive-resources").toFile.getAbsolutePath)
    }
    // The millisecond suffix makes repeated calls with the same id give different session ids;
    // Hive and Spark share one warehouse directory.
    Map(
      "hive.session.id" -> (id + "-" + System.currentTimeMillis()),
	    "hive.metastore.uris" -> "",
      "hive.metastore.warehouse.dir" -> mwd,
      "hive.downloaded.resources.dir" -> hresd,
      "spark.sql.warehouse.dir" -> mwd,

      "hive.stats.autogather" -> "false",

  	  "hive.security.authorization.enabled" -> "false",

  	  "javax.jdo.option.ConnectionDriverName" -> "org.apache.derby.jdbc.EmbeddedDriver",
  	  "javax.jdo.option.ConnectionURL" -> jdbcUrl,
  	  "javax.jdo.option.ConnectionUserName" -> "",
  	  "javax.jdo.option.ConnectionPassword" -> "",
  	  "datanucleus.autoCreateSchema" -> "true",
  	  "datanucleus.fixedDataStore" -> "false",
  	  "datanucleus.schema.autoCreateAll" -> "true",

  	  "hive.metastore.pre.event.listeners" -> "",

  	  "hive.metastore.schema.verification" -> "false",

      "hive.support.quoted.identifiers" -> "column",
      "hive.support.concurrency" -> "false",

      "dku.metastore.type" -> "local"
  	) ++
    // For all metastore client variant symbols that other fragments of Daltetra
    // code might use, feed them all with the same metastore client factory
    // class.
    SparkConfigEnricher.metastoreClientFactoryClassVariants.map(
      clientFactoryClassConfigName => clientFactoryClassConfigName ->
          "org.apache.hadoop.hive.ql.metadata.SessionHiveMetaStoreClientFactory"
    )
  }
}
