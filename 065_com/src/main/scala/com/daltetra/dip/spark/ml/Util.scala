/*
 * Adds a zipWithIndex extension to DataFrame that appends a Long "index" column numbering rows in
 * RDD order.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.types._

object Util {

  val FEATURES_COLUMN = "__dku_features"

  implicit class RichDataFrame(data: DataFrame) {

    def zipWithIndex = {
      val newSchema = StructType(data.schema.fields :+ StructField("index", LongType))
      // Indices start at zero and follow partition order.
      val newData = data.rdd.zipWithIndex.map { case (row, index) => Row(row.toSeq :+ index: _*) }
      data.sqlContext.createDataFrame(newData, newSchema)
    }
  }

}
