/*
 * Turns a millisecond timestamp into a category label for the non-range date modes: hour, weekday
 * name, day of month, week, month, quarter or year. It reuses one Calendar, resetting it on every
 * call, so calls on one instance must not overlap; modes without a case return an empty string.
 */
package com.daltetra.dip.pivot.backend.dss.scatter;

import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.utils.DKUtils;

import java.util.Calendar;

public class UnaggregatedDateHelper {

	private Calendar cal = DKUtils.getUTCCalendar();
	
	private static final String[] dow = new String[] { 
		"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
	};
	
	public String getValue(long timestamp, Unaggregated.DateMode mode) {
		cal.setTimeInMillis(timestamp);
		switch (mode) {
		case HOUR_OF_DAY: {
			return "" + cal.get(Calendar.HOUR_OF_DAY);
		}
		case DAY_OF_WEEK: {
			// Calendar numbers Sunday as 1, hence the shift to index the array.
			return dow[cal.get(Calendar.DAY_OF_WEEK) - 1];
		}
		case DAY_OF_MONTH:
			return "" + cal.get(Calendar.DAY_OF_MONTH);
		case WEEK_OF_YEAR:
			int woy = cal.get(Calendar.WEEK_OF_YEAR);
			// Week 53 is folded into week 52
			if (woy == 53) {
				System.err.println("Unexpected week 53 for "+DKUtils.isoFormatPretty(timestamp));
				woy = 52;
			}
			return "" + woy;
		case MONTH_OF_YEAR:
			// Calendar months start at 0, so 1 is added.
			return "" + (1 + cal.get(Calendar.MONTH));
		case QUARTER_OF_YEAR: {
			// Example: May is month 4, 4 / 3 = 1, giving quarter "2".
			return "" + (1 + (cal.get(Calendar.MONTH) / 3));
		}
		case YEAR:
			return "" + cal.get(Calendar.YEAR);
		default:
			break;		
		}
		return "";
	}

}
