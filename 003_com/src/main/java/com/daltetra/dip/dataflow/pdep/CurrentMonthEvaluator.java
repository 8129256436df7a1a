/*
 * Lists the day partitions from the target's day back to the first day of its month, newest first.
 * Blacklisted days are left out, and the walk stops early once it passes before flowEpoch.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Builds dependency to all days in the current month
 *
 */
public class CurrentMonthEvaluator extends AbstractTimeEvaluator {
    /**
     * Lower bound of the walk: days whose midnight falls before it are not emitted.
     */
    private Date flowEpoch;

    public CurrentMonthEvaluator(Set<Date> blacklist, Date flowEpoch) {
        super(blacklist);
        this.flowEpoch = flowEpoch;
    }

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) {
        Preconditions.checkArgument(srcDim instanceof TimeDimension, "Partitioning dimension is not a time dimension");

        Calendar initialCal = getDayLevelCalendar(target);

        Calendar movingCal = DKUtils.getUTCCalendar();
        movingCal.setTime(initialCal.getTime());
        List<DimensionValue> result = new ArrayList<>();
        while(true) {
            // Checked before the month test, so a flowEpoch later than the target's midnight
            // yields an empty list. A flowEpoch at noon of some day also excludes that day, since
            // its midnight is earlier.
            if (movingCal.getTime().before(flowEpoch)) {
                System.out.println("flowEpoch " + flowEpoch + " reached at " + movingCal.getTime());
                break;
            }
            // Stepping back from the first of the month lands on the previous month's last day,
            // which ends the walk. A target on the 3rd yields the 3rd, 2nd and 1st.
            if (   movingCal.get(Calendar.YEAR) != initialCal.get(Calendar.YEAR)
                || movingCal.get(Calendar.MONTH) != initialCal.get(Calendar.MONTH)) {
                System.out.println("Reached beginning at " + movingCal.getTime());
                break; // we skipped the beginning of the month
            }
            if (!isBlacklisted(movingCal.getTime())) {
                result.add(getValueFromCalendar(movingCal, (TimeDimension) srcDim));
            }

            // Adding to DAY_OF_MONTH rolls across month and year boundaries, which is what lets
            // the month check above fire.
            movingCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return result;
    }
}
