/*
 * Takes Spark's column pruning request and builds a scan that reads only the required columns,
 * kept in the table schema's order.
 */
package com.daltetra.dip.spark.catalog

import com.daltetra.dip.coremodel.SerializedDataset
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.read.{Scan, ScanBuilder, SupportsPushDownRequiredColumns}
import org.apache.spark.sql.execution.datasources.PartitioningUtils
import org.apache.spark.sql.types.StructType

case class DSSScanBuilder(session: SparkSession, schema: StructType, dataset: SerializedDataset, clientFactory: DSSIntercomClientFactory)
  extends ScanBuilder with SupportsPushDownRequiredColumns {

  /**
   * Starts as the full schema, so build without pruneColumns reads every column.
   */
  private var prunedSchema = schema

  override def pruneColumns(requiredSchema: StructType): Unit = {
    val isCaseSensitive = session.sessionState.conf.caseSensitiveAnalysis
    // Names are compared under the session's case sensitivity, so with case-insensitive analysis a
    // required column Id matches a schema field id.
    val requiredCols = requiredSchema.fields.map(PartitioningUtils.getColName(_, isCaseSensitive)).toSet
    val fields = schema.fields.filter { field =>
      val colName = PartitioningUtils.getColName(field, isCaseSensitive)
      requiredCols.contains(colName)
    }
    prunedSchema = StructType(fields)
  }

  override def build(): Scan = DSSScan(prunedSchema, dataset, clientFactory)
}
