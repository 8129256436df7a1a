/*
 * Walks back one day at a time from the target day, or from today when target is null, and
 * collects day values whose shift from the target lies between lastDay and firstDay, both zero or
 * negative. Blacklisted days are never collected and take no shift step, so the window stretches
 * further back past them. The walk stops once firstDay is passed or a day falls before flowEpoch.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SlidingDaysEvaluator extends AbstractTimeEvaluator {

    private Date flowEpoch;
    private int firstDay;
    private int lastDay;

    /**
     * firstDay is the oldest shift and lastDay the newest; if firstDay is greater than lastDay,
     * nothing is ever collected.
     */
    public SlidingDaysEvaluator(Set<Date> blacklist, Date flowEpoch, int firstDay, int lastDay) {
        super(blacklist);
        this.flowEpoch = flowEpoch;
        this.firstDay = firstDay;
        this.lastDay = lastDay;
        Preconditions.checkArgument(firstDay <= 0, "First day must be negative or null");
        Preconditions.checkArgument(lastDay <= 0, "First day must be negative or null");
    }

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) {
        Preconditions.checkArgument(srcDim instanceof TimeDimension, "Partitioning dimension is not a time dimension");

        Calendar cal = null;
        if (target == null) {
            cal = getDayLevelCalendarNOW();
        } else {
            cal = getDayLevelCalendar(target);
        }
        List<DimensionValue> ov = new ArrayList<>();

        // Relative shift (from target) at which we currently are. 0 is target, -1 is target-day...
        int currentShift = 0;

        // We go from target - firstDay to target - lastDay
        while (currentShift >= this.firstDay) {
            // Days before flowEpoch end the walk outright, so the result can be shorter than the
            // window asked for.
            if (cal.getTime().before(flowEpoch)) {
                logger.info("flowEpoch " + flowEpoch + " reached at " + cal.getTime());
                break;
            }
            // This only logs the day; the skip itself happens in the check below.
            if (isBlacklisted(cal.getTime())) {
                logger.info("Skipped time:" + cal.getTime());
            }

            // Example with firstDay -2, lastDay -1 and no blacklist: shift 0 (target) is skipped,
            // shifts -1 and -2 are added, and shift -3 ends the loop, giving the two previous
            // days, newest first.
            if (currentShift <= this.lastDay) {
                if (!isBlacklisted(cal.getTime())) {
                    ov.add(getValueFromCalendar(cal, (TimeDimension) srcDim));
                }
            }

            cal.add(Calendar.DATE, -1);

            // The shift is counted on the day just reached, so stepping onto a blacklisted day
            // leaves currentShift unchanged and that day takes no slot.
            if (!isBlacklisted(cal.getTime())) {
                currentShift--;
            }

        }

        return ov;
    }
}
