/*
 * Computes the source partitions covering a time range. The range ends at the target period, or at
 * the current time when there is no target, shifted back by an optional offset, and starts either
 * at a fixed date or at a relative offset. All arithmetic uses UTC calendars. The end date is
 * found first, then the start, and the range is walked backward one source period at a time, so
 * values come out newest first. Periods before the flow epoch end the walk, blacklisted periods
 * are skipped, and future periods are dropped unless the end granularity equals the source period.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Params;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Computes a time range
 * Parameters:
 * - fromMode = fixed_date : params fromDate
 * - fromMode = relative_offset : params fromOffset (int), fromGranularity = YEAR|MONTH|DAY|HOUR
 * - toOffset (int) and toGranularity : whether we compute up to target or target - toOffset (in toGranularity units)
 * Every partition of the range is returned, one by one
 */
public class TimeRangeEvaluator extends AbstractTimeEvaluator {
	public enum FromMode {FIXED_DATE, RELATIVE_OFFSET}
	public enum Granularity {YEAR, MONTH, DAY, HOUR}
	
	private Date flowEpoch;
	private Params params;
	
	public TimeRangeEvaluator(Set<Date> blacklist, Date flowEpoch, Params params) {
		super(blacklist);
		this.params = params;
		this.flowEpoch = flowEpoch;
	}
	
	/**
	 * Parses the target value with the format of its own dimension's period; a period outside the
	 * four cases leaves the result null.
	 */
	private Date getTargetDate(TimeDimensionValue targetTDV) {
		Date targetDate = null;
		switch (targetTDV.getDimension().mappedPeriod) {
		case DAY:
			targetDate = AbstractTimeEvaluator.parseyyyyMMDD(targetTDV);
			break;
		case HOUR:
			targetDate = AbstractTimeEvaluator.parseyyyyMMDDHH(targetTDV);
			break;
		case MONTH:
			targetDate = AbstractTimeEvaluator.parseyyyyMM(targetTDV);
			break;
		case YEAR:
			targetDate = AbstractTimeEvaluator.parseyyyy(targetTDV);
			break;
		}
		return targetDate;
		
	}
	
	/**
	 * Rejects a granularity finer than the source dimension's period, for instance DAY against a
	 * month-level dimension. An hour-level source accepts every granularity, since no case exists
	 * for it.
	 */
	private void checkGranularityConsistent(Granularity granularity, TimeDimension tSrcDim) {
		switch (tSrcDim.mappedPeriod) {
		case DAY:
			if (granularity == Granularity.HOUR)
				throw ErrorContext.iaef("Cannot have a '%s' granularity since input dimension is %s-level", granularity, "day");
			break;
		case MONTH:
			if (granularity == Granularity.HOUR)
				throw ErrorContext.iaef("Cannot have a '%s' granularity since input dimension is %s-level", granularity, "month");
			if (granularity == Granularity.DAY)
				throw ErrorContext.iaef("Cannot have a '%s' granularity since input dimension is %s-level", granularity, "month");
			break;
		case YEAR:
			if (granularity == Granularity.HOUR)
				throw ErrorContext.iaef("Cannot have a '%s' granularity since input dimension is %s-level", granularity, "year");
			if (granularity == Granularity.DAY)
				throw ErrorContext.iaef("Cannot have a '%s' granularity since input dimension is %s-level", granularity, "year");
			if (granularity == Granularity.MONTH)
				throw ErrorContext.iaef("Cannot have a '%s' granularity since input dimension is %s-level", granularity, "year");
			break;				
		}
	}
	
	private void alignToBeg(Granularity granularity, Calendar cal) {
		switch (granularity) {
		case YEAR:
			DateUtils.alignCalendarToBegOfYear(cal);
			break;
		case MONTH:
			DateUtils.alignCalendarToBegOfMonth(cal);
			break;
		case DAY:
			DateUtils.alignCalendarToBegOfDay(cal);
			break;
		case HOUR:
			DateUtils.alignCalendarToBegOfHour(cal);
			break;						
		}
	}
	
	@Override
	public List<DimensionValue> getDependent(final DimensionValue target, final Dimension srcDim) {
		logger.info("Eval TimeRange target="+target);
		
		if(blacklist != null) {
			logger.info("Blacklisted : " + StringUtils.join(blacklist, ","));
		}
		
		Preconditions.checkArgument(srcDim instanceof TimeDimension, "Partitioning dimension is not a time dimension");
		TimeDimension tSrcDim = (TimeDimension) srcDim;
		
		// A nowDate parameter replaces the clock, making results reproducible; it drives both the
		// null-target case and the future-date filter below.
		Date now = new Date(System.currentTimeMillis());
		if(params.hasParam("nowDate")) {
			now = new Date(new com.daltetra.dip.shaker.types.Date().msSinceEpoch(params.getParam("nowDate")));
		}
		
		/***** Step 1: Compute exact target date, aligned to beg of its underlying granularity */
		Date targetDateExact = null;
		if (target == null) {
			targetDateExact = now;
		} else {
			TimeDimensionValue targetTDV = (TimeDimensionValue)target;
			targetDateExact = getTargetDate(targetTDV);
		}
		
		Granularity toDateGranularity = null;
		Date targetDateBegAligned = null;

		// Without a target the end granularity must be given explicitly, and now is aligned to the
		// start of that granularity rather than to a dimension period.
		if (target == null) {
			if (!params.hasParam("toGranularity"))
				throw new IllegalStateException("The toGranularity must be specified");
			toDateGranularity = Granularity.valueOf(params.getMandParam("toGranularity").toUpperCase());
			Calendar cal = DKUtils.getUTCCalendar();
			cal.setTime(targetDateExact);
			alignToBeg(toDateGranularity, cal);
			targetDateBegAligned = cal.getTime();
		} else {
			TimeDimensionValue targetTDV = (TimeDimensionValue)target;
			Granularity granularityOfTargetDim = Granularity.valueOf(targetTDV.getDimension().mappedPeriod.toString());
			
			int toOffset = params.getIntParam("toOffset");
			// A zero toOffset ends the range in the target's own granularity and needs no
			// toGranularity parameter; a nonzero one requires it.
			if (toOffset != 0) {
				toDateGranularity = Granularity.valueOf(params.getMandParam("toGranularity").toUpperCase());
			} else
				toDateGranularity = granularityOfTargetDim;
			
			Calendar cal = DKUtils.getUTCCalendar();
			cal.setTime(targetDateExact);
			alignToBeg(granularityOfTargetDim, cal);
			targetDateBegAligned = cal.getTime();
		}
		
		// Only the end granularity is checked here; the from granularity is checked separately in
		// the relative-offset branch.
		checkGranularityConsistent(toDateGranularity, tSrcDim);		
		
		/***** Step 2: Compute from date, already have an aligned "to" date  */
		
		FromMode fromMode = FromMode.valueOf(params.getMandParam("fromMode").toUpperCase());
		Date fromDate = null;
		
		// A fixed fromDate must be written in the format that matches the source dimension's
		// period.
		switch (fromMode) {
		case FIXED_DATE:
			switch (tSrcDim.mappedPeriod) {
			case DAY :
				fromDate = AbstractTimeEvaluator.parseyyyyMMDD(params.getMandParam("fromDate"));
				break;
			case HOUR:
				fromDate = AbstractTimeEvaluator.parseyyyyMMDDHH(params.getMandParam("fromDate"));				
				break;
			case MONTH:
				fromDate = AbstractTimeEvaluator.parseyyyyMM(params.getMandParam("fromDate"));
				break;
			case YEAR:
				fromDate = AbstractTimeEvaluator.parseyyyy(params.getMandParam("fromDate"));
				break;
			}
			break;
		// The offset is applied to the aligned target start, and the result is aligned down again.
		// For example, a target day within some month with fromGranularity MONTH and fromOffset 2
		// gives the first instant of the month two months earlier.
		case RELATIVE_OFFSET:
			Calendar fromCal = DKUtils.getUTCCalendar();
			fromCal.setTime(targetDateBegAligned);
			
			Granularity fromGranularity = Granularity.valueOf(params.getMandParam("fromGranularity").toUpperCase());
			checkGranularityConsistent(fromGranularity, tSrcDim);
			int offset = params.getIntParam("fromOffset");
			logger.info("For from, apply offset " + offset + " at " + fromGranularity);

			switch(fromGranularity) {
			case YEAR:
				fromCal.add(Calendar.YEAR, -offset);
				DateUtils.alignCalendarToBegOfYear(fromCal);
				break;
			case MONTH:
				fromCal.add(Calendar.MONTH, -offset);
				DateUtils.alignCalendarToBegOfMonth(fromCal);
				break;
			case DAY:
				fromCal.add(Calendar.DATE, -offset);
				DateUtils.alignCalendarToBegOfDay(fromCal);
				break;
			case HOUR:
				fromCal.add(Calendar.HOUR, -offset);
				DateUtils.alignCalendarToBegOfHour(fromCal);
				break;				
			}
			fromDate = fromCal.getTime();
			break;
		}

		/***************************** Step 3: Compute to date */
		Date toDate = null;
		boolean targetGranularityIsPartitionGranularity = false;
		Calendar toCal = DKUtils.getUTCCalendar();
		toCal.setTime(targetDateExact);
		
		// The to date is the end of the toDateGranularity period, shifted back by toOffset
		int offset = params.getIntParam("toOffset");
		// With a nonzero offset the calendar is moved to the period start before shifting. For a
		// day-level target with toGranularity MONTH and toOffset 1, the range ends at the last
		// instant of the month before the target's month; with zero offset the target is only
		// moved to the end of its own period.
		if(offset != 0) {
			alignToBeg(toDateGranularity, toCal);
		}
		switch(toDateGranularity) {
		case YEAR:
			toCal.add(Calendar.YEAR, -offset);
			DateUtils.alignCalendarToEndOfYear(toCal);
			// This flag turns off the after-now filter in the loop, so when the end granularity
			// matches the source period every period up to the end is kept, even ones in the
			// future.
			targetGranularityIsPartitionGranularity = tSrcDim.mappedPeriod == TimeDimension.Period.YEAR;
			break;
		case MONTH:
			toCal.add(Calendar.MONTH, -offset);
			DateUtils.alignCalendarToEndOfMonth(toCal);
			targetGranularityIsPartitionGranularity = tSrcDim.mappedPeriod == TimeDimension.Period.MONTH;
			break;
		case DAY:
			toCal.add(Calendar.DATE, -offset);
			DateUtils.alignCalendarToEndOfDay(toCal);
			targetGranularityIsPartitionGranularity = tSrcDim.mappedPeriod == TimeDimension.Period.DAY;
			break;
		case HOUR:
			toCal.add(Calendar.HOUR, -offset);
			DateUtils.alignCalendarToEndOfHour(toCal);
			targetGranularityIsPartitionGranularity = tSrcDim.mappedPeriod == TimeDimension.Period.HOUR;
			break;
		}
		toDate = toCal.getTime();
		
		/****************************** Step 4: begin iterating */
		List<DimensionValue> ov = new ArrayList<DimensionValue>();
		// Adding one millisecond to the end instant gives the start of the following period, as
		// the asserts check. Because the loop steps back before emitting, the first value produced
		// is the period that contains the end date.
		Calendar curCal = DKUtils.getUTCCalendar();
		curCal.setTime(toDate);
		curCal.add(Calendar.MILLISECOND, 1);
		assert(curCal.get(Calendar.MILLISECOND) == 0);
		assert(curCal.get(Calendar.SECOND) == 0);
		assert(curCal.get(Calendar.MINUTE) == 0);
		assert(fromDate != null);
		logger.info("Start iteration from " + DKUtils.isoFormatPretty(fromDate) + " to " + DKUtils.isoFormatPretty(curCal.getTime()));
		
		// An end earlier than the start is an error rather than an empty result.
		if (curCal.getTime().before(fromDate)) {
			throw ErrorContext.iaef("Cannot have an end date '%s' that is before the start date '%s'",
					DKUtils.isoFormatPretty(curCal.getTime()),
					DKUtils.isoFormatPretty(fromDate));
		}
		
		// Example: day-level source, target day D, toOffset 0, relative offset of 2 days. fromDate
		// is midnight of D-2 and the cursor starts at midnight of D+1. The loop emits D, D-1 and
		// D-2, stopping once the cursor equals fromDate.
		do {
			switch (tSrcDim.mappedPeriod) {
			case DAY:
				curCal.add(Calendar.DATE, -1);
				break;
			case HOUR:
				curCal.add(Calendar.HOUR, -1);
				break;
			case MONTH:
				curCal.add(Calendar.MONTH, -1);
				break;
			case YEAR:
				curCal.add(Calendar.YEAR, -1);
				break;
			default:
				throw new Error("Unsupported period: " + tSrcDim.mappedPeriod);
			}
			
			// Reaching the flow epoch returns what has been gathered so far instead of continuing
			// to fromDate.
			if (curCal.getTime().before(flowEpoch)) {
				logger.info("flowEpoch " + flowEpoch + " reached at " + DKUtils.isoFormatPretty(curCal.getTime()));
				return ov;
			}
			
			// A continue in a do-while still evaluates the loop condition, so skipped periods do
			// not keep the walk from stopping at fromDate.
			if (isBlacklisted(curCal.getTime())) {
				logger.info("date is blacklisted : " + DKUtils.isoFormatPretty(curCal.getTime()));
				continue;
			}
			
			if (!targetGranularityIsPartitionGranularity && curCal.getTime().after(now)) {
				logger.info("Ignoring date AFTER now: " + DKUtils.isoFormatPretty(curCal.getTime()));
				continue;
			}
			
			ov.add(getValueFromCalendar(curCal, (TimeDimension) srcDim));
			
		} while (!curCal.getTime().equals(fromDate) && !curCal.getTime().before(fromDate));
		
		logger.info("Start date " + fromDate + " reached at " + DKUtils.isoFormatPretty(curCal.getTime()));
		
		return ov;
	}
}
