/*
 * Spark's JSON file table, changed so every scan is built with the table's own options and the
 * file index is made from an optional partition spec via DSSProvidedFileIndex.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.apache.spark.sql.execution.datasources.v2.json._
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.util.CaseInsensitiveStringMap

class DSSJsonTable(
    name: String,
    sparkSession: SparkSession,
    options: CaseInsensitiveStringMap,
    paths: Seq[String],
    userSpecifiedSchema: Option[StructType],
    dssSpecifiedPartitionSpec: Option[PartitionSpec])
  extends JsonTable(name, sparkSession, options, paths, userSpecifiedSchema, classOf[JsonFileFormat])
  with DSSProvidedFileIndex {
  
  // Scans use the table's options, not the ones passed here
  override def newScanBuilder(options: CaseInsensitiveStringMap): JsonScanBuilder = super.newScanBuilder(this.options)
  
  /**
   * Built once, on first access, from the partition spec given to the constructor; None leaves the
   * choice to the helper.
   */
  lazy override val fileIndex: PartitioningAwareFileIndex = fileIndexUsingDSSSpecifiedIfAvailable(dssSpecifiedPartitionSpec)
}
