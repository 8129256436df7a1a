/*
 * Serializable holder of the per-value parsing functions run inside Spark UDFs. A value is tried
 * against a formatter for every valid format, and the last format that parses supplies epoch
 * milliseconds. These are then wrapped as Timestamp, Date or LocalDateTime. The fixed-zone and
 * column-zone variants set the zone on all formatters before each parse, so formatter state
 * changes from call to call.
 */
package com.daltetra.dip.shaker.processors.time

import com.daltetra.dip.shaker.processors.time.DateParser.Parameter
import com.daltetra.dip.shaker.services.smartdate._
import com.daltetra.dss.shadelib.org.joda.time.MutableDateTime
import scala.collection.JavaConverters._
import java.time.LocalDateTime
import java.time.ZoneOffset
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone

class DateParserNSFunc(p:Parameter) extends Serializable {
  /**
   * Not serialized; the lazy val rebuilds the formatters on first use in each deserialized copy.
   */
  @transient
  lazy val formatters = {
      p.getValidFormats.asScala.map{format =>
          new DateParserFormatter(p.lang, format)
      }
  }

  def applyToBase(): (String => Option[Long]) = { x =>
      formatters.map{ formatter =>
          if (x == null || x.isEmpty) None
          else {
              // In auto mode, patterns with month or weekday names get their names translated;
              // otherwise the text is lowercased with the language's locale.
              val processedValue = if (formatter.translateAuto) DateFormatGuesser.translateMonthAndDay(x) else x.toLowerCase(p.lang.toLocale())
              val d = new MutableDateTime(0L, DateTimeZone.UTC)
              try {
                // parseInto returns a positive position on success and a non-positive one on
                // failure.
                val ret = formatter.formatter.parseInto(d, processedValue, 0)
                if (ret > 0) Some(d.getMillis())
                else None //rejected
              } catch {
                case _: Throwable => None
              }
          }
      }.filter(_.isDefined).lastOption.getOrElse(None)
  }
  def applyToDate() = {x:String =>
      applyToBase()(x).map(new java.sql.Timestamp(_))
  }
  def applyToDateOnly() = {x:String =>
      applyToBase()(x).map(new java.sql.Date(_))
  }
  def applyToDatetimeNoTz() = {x:String =>
      // floorDiv/floorMod keep negative millis right: -1 ms becomes second -1 with 999000000
      // nanos.
      applyToBase()(x).map(t=> LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000L), Math.floorMod(t, 1000L).toInt * 1000000, ZoneOffset.UTC))
  }
  def applyFixedTZToDate() = {x:String =>
      formatters.foreach(_.updateTimezone(p.timezone_id))
      applyToDate()(x)
  }
  /**
   * An unknown row zone id makes forID throw, which yields None for that row instead of failing
   * the job.
   */
  def applyColumnTZToDate() = {(x:String, y:String) =>
      try {
          formatters.foreach(_.updateTimezone(y))
          applyToDate()(x)
      } catch {
          case _:Throwable => None
      }
  }
  def applyFixedTZToDateOnly() = {x:String =>
      formatters.foreach(_.updateTimezone(p.timezone_id))
      applyToDateOnly()(x)
  }
  def applyColumnTZToDateOnly() = {(x:String,y:String) =>
      try {
          formatters.foreach(_.updateTimezone(y))
          applyToDateOnly()(x)
      } catch {
          case _:Throwable => None
      }
  }
  def applyFixedTZToDatetimeNoTz() = {(x:String) =>
      formatters.foreach(_.updateTimezone(p.timezone_id))
      applyToDatetimeNoTz()(x)
  }
  def applyColumnTZToDatetimeNoTz() = {(x:String,y:String) =>
      try {
          formatters.foreach(_.updateTimezone(y))
          applyToDatetimeNoTz()(x)
      } catch {
          case _:Throwable => None
      }
  }
}
