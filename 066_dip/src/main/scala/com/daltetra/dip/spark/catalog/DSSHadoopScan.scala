/*
 * Describes one scan of a DSS Hadoop dataset for Spark: it reports the pruned schema as the read
 * schema and passes that schema, the dataset and the client factory to a new batch.
 */
package com.daltetra.dip.spark.catalog

import com.daltetra.dip.coremodel.SerializedDataset
import org.apache.spark.sql.connector.read.{Batch, Scan}
import org.apache.spark.sql.types.StructType

case class DSSHadoopScan(
                            prunedSchema: StructType,
                            dataset: SerializedDataset,
                            clientFactory: DSSIntercomClientFactory) extends Scan {

  override def readSchema(): StructType = prunedSchema

  override def description(): String = {
    "Scan DSS Hadoop dataset %s".format(dataset.getFullName)
  }

  override def toBatch(): Batch = {
    new DSSHadoopBatch(prunedSchema, dataset, clientFactory)
  }

}
