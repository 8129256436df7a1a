/*
 * Formats a DataFrame date column into strings with a configured pattern, language and timezone,
 * writing the result into an output column. DateFormatterNS.process reads the input column's Spark
 * type and picks one method of DateFormatterNSFunc to wrap as a UDF. Every path ends in
 * applyToLong, which formats epoch milliseconds through the formatter held by a
 * DateFormatterFormat. The timezone paths first call updateTimezone on that same formatter, so the
 * zone set for one row is the zone used to format it.
 */
package com.daltetra.dip.shaker.processors.time

import java.sql.Timestamp
import java.time.{LocalDateTime, ZoneId}
import java.util.Date

import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types.{DateType, StringType, TimestampType}

import com.daltetra.dip.shaker.processors.time.DateFormatter.Parameter
import com.daltetra.dip.shaker.NativeSparkProcessor
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.types
import com.daltetra.dip.spark.datetimeNoTzDataType
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat

/**
 * Holds the formatter that DateParser.getFormat builds for the pattern and language, together with
 * the timezone id it was last set to.
 */
class DateFormatterFormat(lang : Language, format : String) {
  val translateAuto = lang == Language.auto && (format.contains("MMM") || format.contains("EEE"))
  var formatter = DateParser.getFormat(format, lang)

  var timezoneId : String = null
  var tz : DateTimeZone = DateTimeZone.forID(timezoneId)

  /**
   * A null id is handled by a recursive call with "UTC". The zone is looked up and pushed into the
   * formatter only when the id differs from the cached one. For rows in "Europe/Paris",
   * "Europe/Paris", "UTC", that means two updates, not three.
   */
  def updateTimezone(y : String) : Unit = {
    if (y == null) {
      updateTimezone("UTC")
    } else if (y != timezoneId) {
      tz = DateTimeZone.forID(y)
      timezoneId = y
      formatter.setTimeZone(tz.toTimeZone)
    }
  }
}

class DateFormatterNSFunc(p : Parameter) extends Serializable {
  /**
   * These are transient lazy vals, so each deserialized copy on an executor builds its own
   * formatter on first use instead of shipping one. That formatter's timezone is mutable state
   * shared by every call on the instance.
   */
  @transient lazy val formatter : DateFormatterFormat = new DateFormatterFormat(p.lang, p.format)
  @transient lazy val isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)
  @transient lazy val dateMeaning = new types.Date()
  @transient lazy val datetimeNoTzMeaning = new types.DatetimeNoTz()
  @transient lazy val dateOnlyMeaning = new types.DateOnly()

  /**
   * Any exception thrown by the formatter gives None, which becomes a null cell in the output.
   */
  def applyToLong =(x : Long) => {
    if (x != null) {
      try {
        Some(formatter.formatter.format(new Date(x)))
      } catch {
        case t: Throwable => None
      }
    } else None
  }

  def applyToDate = (x: Timestamp) => if (x != null) applyToLong(x.getTime) else None
  def applyToDateOnly = (x: java.sql.Date) => if (x != null) applyToLong(x.getTime) else None
  /**
   * The local date-time is placed in the JVM's default zone to get epoch milliseconds.
   */
  def applyToDatetimeNoTz = (x: LocalDateTime) => if (x!= null) applyToLong(x.atZone(ZoneId.systemDefault).toInstant.toEpochMilli) else None

  def applyFixedTZ = (x: Timestamp) => {
    formatter.updateTimezone(p.timezone_id)
    applyToDate(x)
  }
  /**
   * An unknown zone id in the row makes the lookup throw; it is caught here and gives None.
   */
  def applyColumnTZ = (x: Timestamp, y: String) => {
    try {
      formatter.updateTimezone(y)
      applyToDate(x)
    } catch {
      case t: Throwable => None
    }
  }

  /**
   * Long.MaxValue is the "did not parse" result of longValue. The string is tried as
   * timezone-aware, then as datetime without timezone, then as date only, and None comes back when
   * all three fail. The by-name timezoneId is evaluated only when the first parse succeeds.
   */
  private def applyToStringWithTimezone(x: String, timezoneId : => String): Option[String] = {
    if (x == null) {
      None
    } else {
      val dateVal = dateMeaning.longValue(x)
      if (dateVal != Long.MaxValue) {
        formatter.updateTimezone(timezoneId)
        applyToLong(dateVal)
      } else {
        // Timezone is ignored for NoTz and DateOnly
        formatter.updateTimezone("UTC")
        val datetimeNoTzVal = datetimeNoTzMeaning.longValue(x)
        if (datetimeNoTzVal != Long.MaxValue) {
          applyToLong(datetimeNoTzVal)
        } else {
          val dateOnlyVal = dateOnlyMeaning.longValue(x)
          if (dateOnlyVal != Long.MaxValue) {
            applyToLong(dateOnlyVal)
          } else {
            None
          }
        }
      }
    }
  }

  def applyFixedTZToString = (x: String) => applyToStringWithTimezone(x, p.timezone_id)
  def applyColumnTZToString = (x: String, y: String) => {
    try {
      applyToStringWithTimezone(x, y)
    } catch {
      case t: Throwable => None
    }
  }
}

class DateFormatterNS(val param: StepParams) extends NativeSparkProcessor with DateProcessorUtils {

  val p = param.asInstanceOf[Parameter]

  protected val logger = Logger.getLogger("dku.spark.shaker.DateFormatterNS")

  override def process(df: DataFrame): DataFrame = {
    logger.info(s"DateFormatterNS received " + df.columns.mkString(","))
    logger.info(s"DateFormatterNS works on ${p.inCol}")

    import df.sqlContext.implicits._

    val res = {
      val inType = df.schema(p.inCol).dataType
      val noTzType = datetimeNoTzDataType

      // When the no-tz type is itself TimestampType, the two cannot be told apart, so such columns
      // fall through to the timezone branches below.
      if (noTzType != TimestampType && inType == noTzType) {
        // Datetime no tz
        logger.info("No timezone for formatting")
        val formatsApplierUdf = udf(new DateFormatterNSFunc(p).applyToDatetimeNoTz)
        formatsApplierUdf(df.col(p.inCol))
      } else if (inType == DateType) {
        // Dates (no time)
        logger.info("No timezone for formatting")
        val formatsApplierUdf = udf(new DateFormatterNSFunc(p).applyToDateOnly)
        formatsApplierUdf(df.col(p.inCol))
      } else if (inType == StringType) {
        // The value "extract_from_column" switches to per-row zones read from the timezone_src
        // column.
        if ("extract_from_column".equals(p.timezone_id)) {
          // Per-row TZ, input is string
          logger.info(s"Timezone from column ${p.timezone_src} for timezone-aware strings only")
          val formatsApplierUdf = udf(new DateFormatterNSFunc(p).applyColumnTZToString)
          formatsApplierUdf(df.col(p.inCol), df.col(p.timezone_src))
        } else {
          // Fixed TZ, input is string
          logger.info(s"Timezone fixed to ${p.timezone_id} for timezone-aware strings only")
          val formatsApplierUdf = udf(new DateFormatterNSFunc(p).applyFixedTZToString)
          formatsApplierUdf(df.col(p.inCol))
        }
      } else {
        if ("extract_from_column".equals(p.timezone_id)) {
          // Per-row TZ
          logger.info("Timezone from column " + p.timezone_src)
          val formatsApplierUdf = udf(new DateFormatterNSFunc(p).applyColumnTZ)
          // The input is first turned into a timestamp column by toTimestampColumn before it
          // reaches the two-argument UDF.
          formatsApplierUdf(toTimestampColumn(df, p.inCol), df.col(p.timezone_src))
        } else {
          // Fixed TZ
          logger.info("Timezone fixed to " + p.timezone_id)
          val formatsApplierUdf = udf(new DateFormatterNSFunc(p).applyFixedTZ)
          formatsApplierUdf(toTimestampColumn(df, p.inCol))
        }
      }
    }

    // A null or blank outCol means the input column is overwritten in place.
    val dfModified = df.withColumn(StringUtils.defaultIfBlank(p.outCol, p.inCol), res)
    logger.info(s"DateFormatterNS returns " + dfModified.columns.mkString(","))
    dfModified
  }

}
