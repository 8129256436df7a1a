/*
 * Adds a column holding the difference between a date column and a reference, which is another
 * column, a fixed date string or the current time. Both sides become timestamps. A UDF passes each
 * pair to getDifference in UTC with the configured unit, and the result is negated when reverse is
 * set.
 */
package com.daltetra.dip.shaker.processors.time

import java.sql.Timestamp
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.processors.time.ical.DateDifference.{CompareTo, Parameter, getDifference}
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat
import com.daltetra.dss.shadelib.org.joda.time.{DateTime, DateTimeZone}
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.DateType

class DateDifferenceNS(val param:StepParams) extends NativeSparkProcessor with AppliesToNS with DateProcessorUtils {

  val p = param.asInstanceOf[Parameter]
  val logger = Logger.getLogger("dku.spark.shaker.DateParserNS")

  def process(df: DataFrame) = {

    logger.info("DateDifferenceNS received " + df.columns.mkString(","))
    val columns = List(p.input1)
    logger.info("DateDifferenceNS works on " + columns.mkString(","))

    val formatter = ISODateTimeFormat.dateTimeParser.withZone(DateTimeZone.UTC)

    val ref = p.compareTo match {
      case CompareTo.COLUMN => toTimestampColumn(df, p.input2)
      case CompareTo.DATE =>
        // For a DateType input, a reference string longer than ten characters is cut to its first
        // ten, so only the date part of an ISO date-time is parsed, as midnight UTC.
        if (df.schema(p.input1).dataType == DateType && StringUtils.defaultIfBlank(p.refDate, "").length > 10) lit(new Timestamp(formatter.parseMillis(p.refDate.substring(0, 10))))
        else lit(new Timestamp(formatter.parseMillis(p.refDate)))
      case CompareTo.NOW =>
        // For a DateType input, now is truncated to midnight UTC so both sides compare at day
        // precision. In every case now is read once when process runs, not once per row.
        if (df.schema(p.input1).dataType == DateType) lit(new Timestamp(DateTime.now.toLocalDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis))
        else lit(new Timestamp(DateTime.now.getMillis))
    }

    val dt = toTimestampColumn(df, p.input1)

    val lUnit = p.outputUnit

    // A null on either side yields None, which the UDF writes as null, and negation keeps it null.
    val computeDiff = (a: Timestamp, b: Timestamp) => if (a == null || b == null) {
      None
    } else {
      val from = new DateTime(a.getTime).withZone(DateTimeZone.UTC)
      val to   = new DateTime(b.getTime).withZone(DateTimeZone.UTC)
      val diff = getDifference(from, to, lUnit)
      Some(diff)
    }
    val computeDiffUDF = udf(computeDiff)

    val dfModified = df.withColumn(p.output, if(p.reverse) { - computeDiffUDF(dt, ref) } else { computeDiffUDF(dt, ref) } )
    logger.info("DateDifferenceNS returns " + dfModified.columns.mkString(","))
    dfModified

  }

}
