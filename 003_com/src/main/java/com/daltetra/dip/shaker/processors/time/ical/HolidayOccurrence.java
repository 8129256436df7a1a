/*
 * Represents one holiday occurrence spanning dayFrom to dayTo and lets an interval tree order and
 * search occurrences by comparing start and end days with another occurrence or a single day key.
 * The constructor rejects a null name or calendar id, turns a null timezone or zone into an empty
 * string, and turns a null type into BANK.
 */
package com.daltetra.dip.shaker.processors.time.ical;

import com.google.common.base.Preconditions;

public class HolidayOccurrence implements IntervalTree.Range<HolidayOccurrence, Integer> {

	public enum Type {SCHOOL, BANK, WEEKEND};

	public final String eventName, calendarId;
	public final Type type;
	public final String zone;
	public final String preferredTimezone;
	public final int dayFrom;
	public final int dayTo;

	public HolidayOccurrence(String eventName, String calendarId, int dayFrom, int dayTo,
									 String preferedTimezone, Type type, String zone) {
		this.eventName = Preconditions.checkNotNull(eventName);
		this.calendarId = Preconditions.checkNotNull(calendarId);
		this.dayFrom = dayFrom;
		this.dayTo = dayTo;
		this.preferredTimezone = preferedTimezone == null ? "" : preferedTimezone;
		this.type = type == null ? Type.BANK : type;
		this.zone = zone == null ? "" : zone;
	}

	/**
	 * Packs a date as decimal digits yyyymmdd; for example, year 12, month 3, day 7 gives 120307.
	 */
	static int packDate(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	static int unpackYear(int v) {
		return v / 10000;
	}

	static int unpackMonth(int v) {
		// For 120307, v % 10000 drops the year to leave 307, and dividing by 100 drops the day to
		// leave 3.
		return (v % 10000) / 100;
	}

	static int unpackDay(int v) {
		return v % 100;
	}

	@Override
	public String toString() {
		return "[" + calendarId + "] " + dayFrom + "->" + dayTo + " | " + eventName;
	}

	@Override
	public int compareLowerBoundToRange(HolidayOccurrence other) {
		return Integer.compare(this.dayFrom, other.dayFrom);
	}

	@Override
	public int compareUpperBoundToRange(HolidayOccurrence other) {
		return Integer.compare(this.dayTo, other.dayTo);
	}

	@Override
	public int compareLowerBoundToScalar(Integer key) {
		return Integer.compare(dayFrom, key);
	}

	@Override
	public int compareUpperBoundToScalar(Integer key) {
		return Integer.compare(dayTo, key);
	};

}
