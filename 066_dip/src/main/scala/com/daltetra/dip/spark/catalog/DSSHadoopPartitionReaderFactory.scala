/*
 * Turns each planned input partition into a reader on the executor side. Every reader gets the
 * same broadcast Hadoop configuration, extra configuration string, schema, dataset name and client
 * factory, plus its own partition's path and dimension ids.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.SerializableConfiguration

case class DSSHadoopPartitionReaderFactory(broadcastedConf: Broadcast[SerializableConfiguration],
                                           extraConf: String,
                                           schema: StructType,
                                           dataset: String,
                                           clientFactory: DSSIntercomClientFactory)
  extends PartitionReaderFactory {

  override def createReader(inputPartition: InputPartition): PartitionReader[InternalRow] = {
    // Only DSS Hadoop partitions are expected here, and any other partition type fails with a
    // ClassCastException.
    val hadoopInputPartition = inputPartition.asInstanceOf[DSSHadoopInputPartition]
    new DSSHadoopPartitionReader(broadcastedConf, hadoopInputPartition.path, extraConf, schema, dataset, clientFactory, hadoopInputPartition.dimensionIds)
  }
}
