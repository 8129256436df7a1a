/*
 * Adds calendar parts of one date column to a DataFrame, each in its own output column. The input
 * is first made a timestamp column and shifted between the configured timezones. Every requested
 * part is then read from that one shifted column. An output whose name is blank is skipped, so the
 * step adds anywhere from zero to eleven columns.
 */
package com.daltetra.dip.shaker.processors.time

import com.daltetra.dip.shaker.processors.time.DateComponentsExtractor.Parameter
import com.daltetra.dip.shaker.{NativeSparkProcessor, AppliesToNS}
import com.daltetra.dip.shaker.model.StepParams
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.daltetra.compat
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

class DateComponentsExtractorNS(val param:StepParams) extends NativeSparkProcessor with AppliesToNS with DateProcessorUtils {
  
  /**
   * The step parameters must be a DateComponentsExtractor Parameter. Any other StepParams type
   * makes construction fail with a ClassCastException.
   */
  val p = param.asInstanceOf[Parameter]
  val logger = Logger.getLogger("dku.spark.shaker.DateComponentsExtractorNS")
  
  def process(df: DataFrame) = {
    
    logger.info("DateComponentsExtractorNS received " + df.columns.mkString(","))
    val columns  =  List(p.column)
    logger.info("DateComponentsExtractorNS works on " + columns.mkString(","))
    
    val inputTsColumn = toTimestampColumn(df, p.column)
    val shiftedInputTsColumn = shiftTz(inputTsColumn, p.timezone_id, p.timezone_src, df)

    // Each non-blank output name wraps the previous DataFrame in one more withColumn, so new
    // columns appear in the order of these checks. An existing column with the same name is
    // replaced.
    var currentDf = df

    if (StringUtils.isNotBlank(p.outYearColumn))      currentDf = currentDf.withColumn(p.outYearColumn,        year(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outMonthColumn))     currentDf = currentDf.withColumn(p.outMonthColumn,       month(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outWeekOfYearColumn))currentDf = currentDf.withColumn(p.outWeekOfYearColumn,  weekofyear(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outDayColumn))       currentDf = currentDf.withColumn(p.outDayColumn,         dayofmonth(shiftedInputTsColumn))
    // Day of week, milliseconds and week-year go through ExtractFunc UDFs. These return a Long, or
    // null when the timestamp is null.
    if (StringUtils.isNotBlank(p.outDayOfWeekColumn)) currentDf = currentDf.withColumn(p.outDayOfWeekColumn,   udf(new ExtractFunc("dow").apply()).apply(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outHourColumn))      currentDf = currentDf.withColumn(p.outHourColumn,        compat.utcHour(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outMinuteColumn))    currentDf = currentDf.withColumn(p.outMinuteColumn,      minute(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outSecondColumn))    currentDf = currentDf.withColumn(p.outSecondColumn,      second(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outMSColumn))        currentDf = currentDf.withColumn(p.outMSColumn,          udf(new ExtractFunc("milliseconds").apply()).apply(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outTimestampColumn)) currentDf = currentDf.withColumn(p.outTimestampColumn,   unix_timestamp(shiftedInputTsColumn))
    if (StringUtils.isNotBlank(p.outWeekYearColumn))  currentDf = currentDf.withColumn(p.outWeekYearColumn,    udf(new ExtractFunc("weekyear").apply()).apply(shiftedInputTsColumn))

    logger.info("DateComponentsExtractorNS returns " + currentDf.columns.mkString(","))
    currentDf
  }
}
