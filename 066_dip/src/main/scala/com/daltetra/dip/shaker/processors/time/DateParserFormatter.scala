/*
 * Holds one Joda date pattern with its locale and a current time zone, and re-zones the formatter
 * only when a different zone id is requested.
 */
package com.daltetra.dip.shaker.processors.time

import com.daltetra.dip.shaker.DateTimeFormatterFix
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone

class DateParserFormatter(lang:Language, format:String) {
  val translateAuto = lang == Language.auto && (format.contains("MMM") || format.contains("EEE"))
  var formatter = DateTimeFormatterFix.forPattern(format).withLocale(lang.toLocale())
  var timezoneId:String = "UTC"
  var tz:DateTimeZone = DateTimeZone.forID(timezoneId)

  def updateTimezone(y:String):Unit = {
      // A null zone means UTC; an unknown id makes forID throw before any field changes.
      if (y == null) { updateTimezone("UTC") }
      else if (y != timezoneId) {
          tz = DateTimeZone.forID(y)
          timezoneId = y
          formatter = formatter.withZone(tz)
      }
  }
}
