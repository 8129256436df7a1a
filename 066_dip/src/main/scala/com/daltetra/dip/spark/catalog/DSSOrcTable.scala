/*
 * ORC table for Spark's DataSource V2 API that differs from OrcTable in two ways: scans use the
 * options given at construction, and the file index is built from an optional caller-supplied
 * partition spec through the DSSProvidedFileIndex mixin.
 */
package com.daltetra.dip.spark.catalog
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.PartitionSpec
import org.apache.spark.sql.execution.datasources.PartitioningAwareFileIndex
import org.apache.spark.sql.execution.datasources.orc.OrcFileFormat
import org.apache.spark.sql.execution.datasources.v2.orc.OrcScanBuilder
import org.apache.spark.sql.execution.datasources.v2.orc.OrcTable
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

class DSSOrcTable(
    name: String,
    sparkSession: SparkSession,
    options: CaseInsensitiveStringMap,
    paths: Seq[String],
    userSpecifiedSchema:
    Option[StructType],
    dssSpecifiedPartitionSpec: Option[PartitionSpec]
) extends OrcTable(name, sparkSession, options, paths, userSpecifiedSchema, classOf[OrcFileFormat]) with DSSProvidedFileIndex {

    // The table's own options are used, not the ones passed to the scan
    override def newScanBuilder(options: CaseInsensitiveStringMap): OrcScanBuilder =
        // The DSSOrcTable.this qualifier is needed because the parameter shadows the constructor's
        // options, so options passed at scan time are dropped.
        super.newScanBuilder(DSSOrcTable.this.options)

    /**
     * Lazy, so the index is built on first access and not in the constructor.
     */
    override lazy val fileIndex: PartitioningAwareFileIndex = fileIndexUsingDSSSpecifiedIfAvailable(dssSpecifiedPartitionSpec)
}
