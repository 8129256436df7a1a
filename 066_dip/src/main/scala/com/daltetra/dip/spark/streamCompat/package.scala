package com.daltetra.dip.spark

import org.apache.spark.sql.streaming.StreamingQuery

/**
 * The streaming query type of this Spark version, and how to wait on it.
 */
package object streamCompat {
  type DSSStreamingQuery = StreamingQuery

  def awaitTermination(query: DSSStreamingQuery): Unit = query.awaitTermination()
}
