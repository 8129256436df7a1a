/*
 * Declares one DataFrame-to-DataFrame transformation hook for subclasses to implement.
 */
package com.daltetra.dip.shaker

import org.apache.spark.sql.DataFrame

abstract class NativeSparkProcessor {
  def process(df: DataFrame): DataFrame
}
