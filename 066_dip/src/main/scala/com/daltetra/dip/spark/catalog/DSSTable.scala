/*
 * Exposes a serialized dataset to Spark's connector API as a table that only supports batch reads.
 * Its schema is the dataset's columns plus any partition dimensions they lack, and each new scan
 * builder is handed that schema with the dataset and client factory.
 */
package com.daltetra.dip.spark.catalog

import java.{util => ju}

import com.daltetra.dip.spark
import com.daltetra.dip.coremodel.{SchemaColumn, SerializedDataset}
import com.daltetra.dip.datasets.Type
import org.apache.spark.sql.connector.catalog.{Identifier, SupportsRead, Table, TableCapability}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap
import org.apache.spark.sql.SparkSession

import scala.collection.JavaConverters._

case class DSSTable(ident: Identifier, dataset: SerializedDataset, clientFactory: DSSIntercomClientFactory) extends Table with SupportsRead {

  override def capabilities(): ju.Set[TableCapability] = {
    Set(TableCapability.BATCH_READ).asJava
  }

  override def name(): String = s"DSS dataset ${dataset.getFullName}"

  override def schema(): StructType = {
    val schemaColumns = dataset.getSchema.getColumns().asScala
    // partition dimensions missing from the schema are exposed as string columns
    val fixedUpSchemaColumns = if (dataset.isPartitioned) {
      val schemaColumnNames = schemaColumns.map(_.getName()).toSet
      schemaColumns ++ dataset.partitioning.getDimensionNames.asScala.filter(!schemaColumnNames.contains(_)).map(name => new SchemaColumn(name, Type.STRING))
    } else {
      schemaColumns
    }
    spark.dkuToSpark(fixedUpSchemaColumns.toList)
  }

  override def newScanBuilder(options: CaseInsensitiveStringMap): DSSScanBuilder = {
    // The options map is not used, and the schema is rebuilt from the dataset on each call.
    DSSScanBuilder(SparkSession.active, schema(), dataset, clientFactory)
  }

}
