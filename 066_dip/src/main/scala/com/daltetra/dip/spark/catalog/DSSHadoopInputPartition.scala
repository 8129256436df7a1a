/*
 * One Spark read split: a path and its partition dimension ids, which are empty when the dataset
 * is unpartitioned.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.sql.connector.read.InputPartition

case class DSSHadoopInputPartition(
                                    path: String,
                                    dimensionIds: Array[String] = Array.empty
                                  ) extends InputPartition
