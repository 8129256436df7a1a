/*
 * Converts DataFrame columns to Spark timestamps and shifts them between time zones through Spark
 * UDFs. Each serializable function class wraps one conversion and keeps its Joda zone or parser in
 * a transient lazy field, rebuilt on the executor after deserialization. DateProcessorUtils picks
 * the conversion from the column's schema type. A shift keeps the wall-clock fields and relabels
 * them as UTC.
 */
package com.daltetra.dip.shaker.processors.time

import java.sql.Timestamp

import com.daltetra.dip.shaker.types.AnyTemporal
import com.daltetra.dip.spark._
import com.daltetra.dss.shadelib.org.joda.time.{DateTime, DateTimeZone}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types.{DateType, TimestampType}

class TimezoneFetcher() {
  var timezoneId = "UTC"
  var tz = DateTimeZone.forID(timezoneId)

  /**
   * Null means UTC. The zone is looked up only when the ID changes, and tz is set before
   * timezoneId, so a failed lookup leaves the cached pair as it was.
   */
  def updateTimezone(y: String): Unit = {
    if (y == null) updateTimezone("UTC")
    else if (y != timezoneId) {
      tz = DateTimeZone.forID(y);
      timezoneId = y;
    }
  }
}

class FormatToTsFunc() extends Serializable {
  @transient lazy val meaning = new AnyTemporal()

  def apply = (x: String) => {
    val l = meaning.msSinceEpoch(x)
    // Long.MaxValue from msSinceEpoch becomes a null cell.
    if (l == Long.MaxValue) null
    else new java.sql.Timestamp(l)
  }
}

class ApplyColumnTzFunc() extends Serializable {
  @transient lazy val tzFetcher = new TimezoneFetcher()

  def apply = (x: Timestamp, y: String) => {
    if (x == null || y == null) null
    else {
      try {
        tzFetcher.updateTimezone(y)
        val ts = x.getTime
        // Reads the instant's fields in the row's zone, then relabels them as UTC; e.g. 12:00 UTC
        // in a UTC+1 zone becomes 13:00 UTC.
        val newTs = new DateTime(ts).withZone(tzFetcher.tz).withZoneRetainFields(DateTimeZone.UTC).getMillis
        new Timestamp(newTs)
      } catch {
        // An unknown zone ID makes forID throw; that row becomes null.
        case t: Throwable =>
          null
      }
    }
  }
}

class FromDefaultTzToUTCFunc() extends Serializable {

  def apply = (x: Timestamp) => {
    if (x == null) null
    else {
      try {
        val ts = x.getTime
        val newTs = new DateTime(ts).withZone(DateTimeZone.getDefault).withZoneRetainFields(DateTimeZone.UTC).getMillis
        new Timestamp(newTs)
      } catch {
        case t: Throwable =>
          null
      }
    }
  }
}

class ApplyFixedTzFunc(tzId: String) extends Serializable {

  @transient lazy val tz = {
    if (tzId == null) DateTimeZone.UTC
    else DateTimeZone.forID(tzId)
  }

  def apply = (x: Timestamp) => {
    if (x != null) {
      val ts = x.getTime
      val newTs = new DateTime(ts, tz).withZoneRetainFields(DateTimeZone.UTC).getMillis
      new Timestamp(newTs)
    } else null
  }
}

trait DateProcessorUtils {

  def toTimestampColumn(df: DataFrame, column: String) = {
    // Casted date types are shifted from the JVM default zone to UTC. Timestamps pass through, and
    // other types are parsed as text.
    if (datetimeNoTzDataType != TimestampType && df.schema(column).dataType == datetimeNoTzDataType) {
      udf(new FromDefaultTzToUTCFunc().apply).apply(df.col(column).cast(TimestampType))
    } else if (TimestampType == df.schema(column).dataType) {
      df.col(column)
    } else if (DateType == df.schema(column).dataType) {
      udf(new FromDefaultTzToUTCFunc().apply).apply(df.col(column).cast(TimestampType))
    } else {
      udf(new FormatToTsFunc().apply).apply(df.col(column))
    }
  }

  /**
   * Unlike toTimestampColumn, temporal columns come back unconverted.
   */
  def toTemporalColumn(df: DataFrame, column: String) = {
    if (datetimeNoTzDataType != TimestampType && df.schema(column).dataType == datetimeNoTzDataType) {
      df.col(column)
    } else if (TimestampType == df.schema(column).dataType) {
      df.col(column)
    } else if (DateType == df.schema(column).dataType) {
      df.col(column)
    } else {
      udf(new FormatToTsFunc().apply).apply(df.col(column))
    }
  }

  def shiftTz(column: Column, tzId: String, tzSrc: String, df: DataFrame) = {
    // Each row's zone ID is read from column tzSrc; UTC or null leave the column unchanged.
    if (tzId == "extract_from_column") {
      udf(new ApplyColumnTzFunc().apply).apply(column, df.col(tzSrc))
    } else if (tzId == "UTC") {
      column
    } else if (tzId == null) {
      column
    } else {
      udf(new ApplyFixedTzFunc(tzId).apply).apply(column)
    }
  }
}
