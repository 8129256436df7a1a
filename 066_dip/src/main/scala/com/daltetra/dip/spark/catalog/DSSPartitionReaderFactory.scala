/*
 * Builds one reader per Spark input partition, giving each the schema, dataset name and client
 * factory shared across the scan.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.types.StructType

case class DSSPartitionReaderFactory(
    schema: StructType,
    dataset: String,
    clientFactory: DSSIntercomClientFactory) extends PartitionReaderFactory {

  override def createReader(inputPartition: InputPartition): PartitionReader[InternalRow] =
    // The cast fails for any partition that is not a DSSInputPartition.
    DSSPartitionReader(schema, dataset, clientFactory, inputPartition.asInstanceOf[DSSInputPartition].dimensionIds)
}
