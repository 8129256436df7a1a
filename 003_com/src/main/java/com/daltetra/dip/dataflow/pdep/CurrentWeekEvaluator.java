/*
 * Lists the day partitions from the target's day back to the start of its week, newest first. The
 * week starts on Monday or Sunday as configured. Blacklisted days are left out, and the walk stops
 * early once it passes before flowEpoch.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Builds dependency to all days in the current week
 *
 */
public class CurrentWeekEvaluator extends AbstractTimeEvaluator {
    private Date flowEpoch;
    /**
     * Compared case-insensitively against 'monday' and 'sunday'. Any other value fails on each
     * call to getDependent, not at construction.
     */
    private String firstDayInWeek;

    public CurrentWeekEvaluator(Set<Date> blacklist, Date flowEpoch, String firstDayInWeek) {
        super(blacklist);
        this.flowEpoch = flowEpoch;
        this.firstDayInWeek = firstDayInWeek;
    }

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) {
        Preconditions.checkArgument(srcDim instanceof TimeDimension, "Partitioning dimension is not a time dimension");

        Calendar initialCal = getDayLevelCalendar(target);

        // The first day of week must be set before cloning and before any WEEK_OF_YEAR read,
        // because it decides where week boundaries fall.
        if (firstDayInWeek.equalsIgnoreCase("monday")) {
            initialCal.setFirstDayOfWeek(Calendar.MONDAY);
        } else if (firstDayInWeek.equalsIgnoreCase("sunday")) {
            initialCal.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            throw ErrorContext.iaef("Unexpected first day of week, expected 'monday' or 'sunday', got '%s'", firstDayInWeek);
        }

        // Cloning keeps the first-day-of-week setting on the moving calendar, so both calendars
        // number weeks the same way.
        Calendar movingCal = (Calendar) initialCal.clone();
        List<DimensionValue> result = new ArrayList<>();
        while(true) {
            if (movingCal.getTime().before(flowEpoch)) {
                System.out.println("flowEpoch " + flowEpoch + " reached at " + movingCal.getTime());
                break;
            }
            // With a Monday start and a Wednesday target, the walk emits Wednesday, Tuesday and
            // Monday. Sunday then has a different WEEK_OF_YEAR, which ends it.
            if (movingCal.get(Calendar.WEEK_OF_YEAR) != initialCal.get(Calendar.WEEK_OF_YEAR)) {
                System.out.println("Reached beginning at " + movingCal.getTime());
                break; // we skipped the beginning of the week
            }

            if (!isBlacklisted(movingCal.getTime())) {
                result.add(getValueFromCalendar(movingCal, (TimeDimension) srcDim));
            }

            movingCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return result;
    }
}
