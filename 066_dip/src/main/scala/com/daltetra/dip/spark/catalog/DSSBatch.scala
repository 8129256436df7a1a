/*
 * Plans the input partitions of a DSS dataset read and hands Spark a reader factory for them. When
 * the dataset is unpartitioned, or every partitioning dimension is a schema column, one partition
 * reads everything. When no dimension is in the schema, the partition ids are listed from the
 * server and each becomes a partition. A partial mix throws.
 */
package com.daltetra.dip.spark.catalog

import java.util

import com.daltetra.dip.coremodel.SerializedDataset
import com.daltetra.dip.utils.JSON
import com.google.gson.reflect.TypeToken
import org.apache.spark.sql.connector.read.{Batch, InputPartition, PartitionReaderFactory}
import org.apache.spark.sql.types.StructType

import scala.collection.JavaConverters._

case class DSSBatch(schema: StructType, dataset: SerializedDataset, clientFactory: DSSIntercomClientFactory) extends Batch {

  override def planInputPartitions(): Array[InputPartition] = {
    if (dataset.isPartitioned) {
      // These are the dimension names that also exist as columns in the dataset's own schema.
      val partitionColumnsInSchema = dataset.partitioning.getDimensionNames.asScala.filter(dimName => dataset.getSchema.getColumn(dimName) != null)
      if (partitionColumnsInSchema.isEmpty) {
        val client = clientFactory.build()
        try {
          // Each returned id joins dimension values with '|', so "x|y" becomes the values
          // Array("x", "y") for one partition.
          val partitionIds = client.postFormToJSON(clientFactory.apiPath + "/datasets/list-partitions", new TypeToken[util.List[String]] {}, "fullDatasetName", dataset.getFullName)
          partitionIds.asScala.map { i =>
            DSSInputPartition(i.split('|'))
          }.toArray
        } finally {
          // The client is closed even if the request or the parsing fails.
          client.close()
        }
      } else if (partitionColumnsInSchema.length == dataset.partitioning.getDimensionNames.size()) {
        Array(DSSInputPartition()) // use a single input partition
      } else {
        throw new Exception("Invalid dataset setup: some partitioning columns are in the schema, some are not")
      }
    } else {
      Array(DSSInputPartition())
    }
  }

  override def createReaderFactory(): PartitionReaderFactory = {
    // The dataset is passed on as a JSON string, not as the object.
    DSSPartitionReaderFactory(schema, JSON.json(dataset), clientFactory)
  }
}
