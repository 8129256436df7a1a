/*
 * Spreads the milliseconds between two timestamps over the local-time hours they touch. Each
 * hour's share is added to a map entry keyed by a yyyy-MM-dd-HH label.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class TimeRangeSplitter {

	public void splitByHour(long start, long end, Map<String, Long> map) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(end);
		// The loop runs until the cursor passes the last millisecond of end's hour, so the hour
		// containing end is still visited.
		Calendar endOfFinalHour = Calendar.getInstance();
		endOfFinalHour.setTimeInMillis(end);
		endOfFinalHour.set(Calendar.MINUTE, 59);
		endOfFinalHour.set(Calendar.SECOND, 59);
		endOfFinalHour.set(Calendar.MILLISECOND, 999);

		long curBeg = start;
		while (c.before(endOfFinalHour)) {
			String affectedHour = sdf.format(c.getTime());

			Calendar begOfNextHour = Calendar.getInstance();
			begOfNextHour.setTimeInMillis(curBeg);
			begOfNextHour.add(Calendar.HOUR, 1);
			begOfNextHour.set(Calendar.MINUTE, 0);
			begOfNextHour.set(Calendar.SECOND, 0);
			begOfNextHour.set(Calendar.MILLISECOND, 0);

			long timeInThisHour = 0;
			// Example: a start of 10:30 and an end of 12:15 give 30 minutes to hour 10, 60 minutes
			// to hour 11 and 15 minutes to hour 12.
			if (begOfNextHour.before(endCal)) {
				timeInThisHour = begOfNextHour.getTimeInMillis() - curBeg;
			} else {
				timeInThisHour = endCal.getTimeInMillis() - curBeg;
			}

			// Existing totals are added to, so repeated calls accumulate into the same map.
			Long cur = map.get(affectedHour);
			if (cur == null) {
				cur = 0L;
			}
			cur = cur + timeInThisHour;
			map.put(affectedHour, cur);

			c.add(Calendar.HOUR, 1);
			// After the first hour, each slice begins on an exact hour boundary.
			curBeg = begOfNextHour.getTimeInMillis();
		}

	}

	private static DKULogger logger = DKULogger.getLogger("dku.activity.users");
}
