/*
 * Presents a serialized dataset to Spark as a table that only supports batch reads. Its schema is
 * the dataset's columns plus any missing partition dimensions, and each scan builder gets that
 * schema, the dataset and the client factory.
 */
package com.daltetra.dip.spark.catalog

import java.{util => ju}

import collection.JavaConverters._

import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import com.daltetra.dip.datasets._
import com.daltetra.dip.coremodel._

case class DSSHadoopTable(ident: Identifier, dataset: SerializedDataset, clientFactory: DSSIntercomClientFactory) extends Table with SupportsRead {

  override def capabilities(): ju.Set[TableCapability] = Set(TableCapability.BATCH_READ).asJava

  override def name() = f"DSS Hadoop dataset ${dataset.getFullName}"

  override def schema(): StructType = {
    val schemaColumns = dataset.getSchema.getColumns.asScala

    // Partition dimensions missing from the schema are exposed as string columns
    val fixedUpSchemaColumns = if (dataset.isPartitioned) {
        // Names match exactly, so columns a,b with dimensions b,day give a,b,day, with day typed
        // as string.
        val schemaColumnNames = schemaColumns.map(_.getName).toSet
        schemaColumns ++ dataset.partitioning.getDimensionNames.asScala
                                .filter(!schemaColumnNames.contains(_))
                                .map{n => new SchemaColumn(n, Type.STRING)}
    } else {
        schemaColumns
    }

    com.daltetra.dip.spark.dkuToSpark(fixedUpSchemaColumns.toList)
  }

  override def newScanBuilder(options: CaseInsensitiveStringMap): DSSHadoopScanBuilder = {
    // This uses the active session, so a SparkSession must already exist, and the passed scan
    // options are not used.
    new DSSHadoopScanBuilder(SparkSession.active, schema, dataset, clientFactory)
  }
}
