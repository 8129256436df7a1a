/*
 * Identifies the single partition index that MemTableRDD gives to Spark.
 */
package com.daltetra.dip.spark

import org.apache.spark.Partition

case class MemTablePartition(index: Int) extends Partition {
}
