/*
 * Builds serializable Timestamp-to-Long functions for Spark UDFs, each reading the field named by
 * unit from one UTC calendar.
 */
package com.daltetra.dip.shaker.processors.time

import java.sql.Timestamp
import java.util.{Calendar, TimeZone, GregorianCalendar}

class ExtractFunc(unit:String) extends Serializable {
    
  /**
   * Transient and lazy, so each deserialized copy builds its own calendar.
   */
  @transient lazy val cal = {
    val outCal = new GregorianCalendar()
    outCal.setFirstDayOfWeek(Calendar.MONDAY)
    // Monday-first weeks with at least four days in week one match ISO 8601 week numbering, which
    // getWeekYear follows.
    outCal.setMinimalDaysInFirstWeek(4)
    outCal.setTimeZone(TimeZone.getTimeZone("UTC"))
    outCal
  }
  
  def apply() = ((x: Timestamp) =>
    if (x != null) {
      cal.setTimeInMillis(x.getTime)
      val ret = unit match {
        case "hour" => cal.get(Calendar.HOUR_OF_DAY)
        case "dow" => {
          // Convert from 1 = sunday to 1 = monday 
          val dow = cal.get(Calendar.DAY_OF_WEEK)
          ((dow + 5) % 7) + 1
        }
        case "weekyear" => cal.getWeekYear
        case "milliseconds" => cal.get(Calendar.MILLISECOND) // ms. There is no such thing as leap millisecond
      }
      Some(ret.toLong)
    } else {
      None
    }
  )
}
