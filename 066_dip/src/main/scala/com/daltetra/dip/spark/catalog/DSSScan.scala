/*
 * Describes a column-pruned read of one DSS dataset, reporting the pruned schema and handing that
 * schema, the dataset and the client factory to a batch.
 */
package com.daltetra.dip.spark.catalog

import com.daltetra.dip.coremodel.SerializedDataset
import org.apache.spark.sql.connector.read.{Batch, Scan}
import org.apache.spark.sql.types.StructType

case class DSSScan(prunedSchema: StructType, dataset: SerializedDataset, clientFactory: DSSIntercomClientFactory) extends Scan {

  override def readSchema(): StructType = prunedSchema

  override def description(): String = String.format("Scan DSS dataset %s", dataset.getFullName)

  override def toBatch(): Batch = DSSBatch(prunedSchema, dataset, clientFactory)
}
