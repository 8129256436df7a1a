/*
 * Truncates a date or timestamp column to a chosen unit with Spark's native functions, writing the
 * result to an output column or back over the input. Timestamp columns go through utcDateTrunc;
 * any other type goes through date_trunc and is then cast back to its original type, so the output
 * column keeps the input's schema type.
 */
package com.daltetra.dip.shaker.processors.time

import org.apache.log4j.Logger
import org.apache.spark.sql.daltetra.compat._
import org.apache.spark.sql.functions.date_trunc
import org.apache.spark.sql.types.TimestampType
import org.apache.spark.sql.DataFrame
import com.daltetra.dip.shaker._
import com.daltetra.dip.shaker.model.StepParams

class DateTruncateNS(val param: StepParams) extends NativeSparkProcessor with DateProcessorUtils {

  private val truncateParams = param.asInstanceOf[DateTruncate.Parameter]
  protected val logger = Logger.getLogger("dku.spark.shaker.DateTruncateNS")

  override def process(df: DataFrame): DataFrame = {
    logger.info(s"DateTruncateNS received ${df.columns.mkString(",")}")
    val inputCol = truncateParams.inCol
    logger.info(s"DateTruncateNS works on ${inputCol}")
    // A blank or null output name falls back to the input column, so the truncated values replace
    // it in place.
    val outputColumn = org.apache.commons.lang.StringUtils.defaultIfBlank(truncateParams.outCol, inputCol)
    val originalType = df.schema(inputCol).dataType
    val dt = toTemporalColumn(df, inputCol)
    // The unit's enum name, lower-cased, is passed to Spark as the truncation format string.
    val datePartString = truncateParams.datePart.name.toLowerCase
    val dfModified = if (originalType == TimestampType) {
      df.withColumn(outputColumn, utcDateTrunc(datePartString, dt))
    } else {
      df.withColumn(outputColumn, date_trunc(datePartString, dt).cast(originalType))
    }
    logger.info(s"DateTruncateNS returns ${dfModified.columns.mkString(",")} as ${originalType}")
    dfModified
  }
}
