/*
 * Expands a target time value into single days, from the date of its month-level calendar up to
 * the end of that month, returning them latest first. Only days strictly after flowEpoch that are
 * not blacklisted are kept.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class WholeMonthEvaluator extends AbstractTimeEvaluator {
    private Date flowEpoch;

    public WholeMonthEvaluator(Set<Date> srcBlacklist, Date flowEpoch) {
        super(srcBlacklist);
        this.flowEpoch = flowEpoch;
    }

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) {
        Preconditions.checkArgument(srcDim instanceof TimeDimension, "Partitioning dimension is not a time dimension");

        Calendar initialCal = getMonthLevelCalendar(target);
        // A separate UTC calendar is stepped, so initialCal keeps the month that the loop test
        // compares against.
        Calendar movingCal = DKUtils.getUTCCalendar();
        movingCal.setTime(initialCal.getTime());
        List<DimensionValue> ov = new ArrayList<DimensionValue>();


        while(isSameMonth(movingCal, initialCal)) {
            // The comparison is strict, so a day equal to flowEpoch is dropped.
            if (movingCal.getTime().after(flowEpoch)) {
                if (!isBlacklisted(movingCal.getTime()))
                    ov.add(getValueFromCalendar(movingCal, (TimeDimension)srcDim));
            }
            movingCal.add(Calendar.DATE, 1);
        }

        // Lists.reverse returns a reversed view of the forward-built list, so the latest day comes
        // first.
        return Lists.reverse(ov);
    }
}
