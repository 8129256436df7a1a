/*
 * A Spark CSV table whose file index can come from a partition spec supplied by DSS, through the
 * DSSProvidedFileIndex mixin, instead of one Spark discovers. Scans are built from the options
 * given at construction.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.csv.CSVFileFormat
import org.apache.spark.sql.execution.datasources.v2.csv.{CSVScanBuilder, CSVTable}
import org.apache.spark.sql.execution.datasources.{PartitionSpec, PartitioningAwareFileIndex}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

class DSSCSVTable(
                   name: String,
                   sparkSession: SparkSession,
                   options: CaseInsensitiveStringMap,
                   paths: Seq[String],
                   userSpecifiedSchema: Option[StructType],
                   dssSpecifiedPartitionSpec: Option[PartitionSpec]
                 ) extends CSVTable(name, sparkSession, options, paths, userSpecifiedSchema, classOf[CSVFileFormat]) with DSSProvidedFileIndex {
  // the table's own options are used, not the ones passed here
  override def newScanBuilder(options: CaseInsensitiveStringMap): CSVScanBuilder = super.newScanBuilder(this.options)

  /**
   * Being lazy, the index is built once, on first access, and uses the DSS spec when one is
   * present.
   */
  lazy override val fileIndex: PartitioningAwareFileIndex = fileIndexUsingDSSSpecifiedIfAvailable(dssSpecifiedPartitionSpec)
}
