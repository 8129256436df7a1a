/*
 * Rounds each selected column of a DataFrame in place, using the mode from the step parameters.
 * Each column is replaced under its own name.
 */
package com.daltetra.dip.shaker.processors.numbers

import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import com.daltetra.dip.shaker.processors.numbers.RoundProcessor.Mode._

class RoundProcessorNS(val param: StepParams) extends NativeSparkProcessor with AppliesToNS {

  /**
   * The cast throws ClassCastException if the step was given some other parameter type.
   */
  private val roundProcessorParams = param.asInstanceOf[RoundProcessor.Parameter]

  override def process(df: DataFrame): DataFrame = {
    val columns = getColumns(roundProcessorParams, df)

    // Reassigned on every pass so that each withColumn builds on the frame left by the column
    // before it.
    var dfModified = df
    for (column <- columns) {
      val originalColumn = dfModified.col(column)
      roundProcessorParams.mode match {
        // Keeps `places` decimal digits with half-up rounding: 2.345 with places 1 gives 2.3.
        case ROUND => dfModified = dfModified.withColumn(column, round(originalColumn, roundProcessorParams.places))
        // CEIL and FLOOR ignore places and round to whole numbers.
        case CEIL => dfModified = dfModified.withColumn(column, ceil(originalColumn))
        case FLOOR => dfModified = dfModified.withColumn(column, floor(originalColumn))
      }
    }
    dfModified
  }
}
