/*
 * Replaces each selected column, or for one column an optional output column, with its ntile
 * bucket number from 1 to n. Buckets are ranked by that column's values over the whole frame.
 */
package com.daltetra.dip.shaker.processors.transform

import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window

import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesTo

import org.apache.commons.lang.StringUtils._
import com.daltetra.dip.shaker.model.StepParams

class ComputeNTileNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[ComputeNTile.Parameter]
  private val logger = org.apache.log4j.Logger.getLogger("dku.shaker.processors.transform")

  def process(df: DataFrame): DataFrame = {
    logger.info("ComputeNTileNS received " + df.columns.mkString(","))
    val columns = getColumns(p, df)
    logger.info("ComputeNTileNS works on " + columns.mkString(","))

    // The fold threads the frame, so each column's step sees earlier results.
    val resultDF = columns.foldLeft(df) { (currentDF, colName) =>
      // to use the ntile() function, the frame needs to be ordered
      val window = Window.orderBy(colName)

      val selected = currentDF.col(colName)
      // A blank outCol falls back to the source name, overwriting the original values.
      val outColName = if (p.appliesTo == AppliesTo.SINGLE_COLUMN) defaultIfBlank(p.outCol, colName) else colName

      // With n = 4 over 8 rows, rows get buckets 1,1,2,2,3,3,4,4.
      val processed = functions.ntile(p.n).over(window)
      val processed2 = currentDF.withColumn(outColName, processed)
      processed2
    }
    logger.info("After ComputeNTileNS, schema is " + resultDF.schema)
    resultDF
  }
}
