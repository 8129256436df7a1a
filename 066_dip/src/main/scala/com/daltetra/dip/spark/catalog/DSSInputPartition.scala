/*
 * One scan split, keyed by dimension ids that default to empty.
 */
package com.daltetra.dip.spark.catalog

import org.apache.spark.sql.connector.read._

case class DSSInputPartition(dimensionIds: Array[String] = Array.empty[String]) extends InputPartition
