/*
 * Timeline binner for periods made of whole months. It numbers bins as the year times the units
 * per year, plus the unit index within the year, so ids keep rising across years. With four units
 * of three months, August 2021 gives 2021*4 + 7/3 = 8086. Decoding 8086 gives year 2021 and unit
 * 2, so the start month is 2*3+1 = 7. The bin therefore starts on 1 July 2021 at midnight UTC and
 * is labelled with unit 3.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.chrono.GJChronology;

abstract class AbstractMonthBasedTimelineBinner extends AbstractTimelineBinner {
    abstract int numberOfUnitInYear();
    abstract int numberOfElementInUnit();
    abstract String format(int year, int unit);

    @Override
    public long getBinId(long timestamp) {
        DateTime dateTime = new DateTime(timestamp, GJChronology.getInstanceUTC());
        return (long)dateTime.getYear() * numberOfUnitInYear() + ((long)dateTime.getMonthOfYear() - 1) / numberOfElementInUnit();
    }

    @Override
    public long getBinStartTimestamp(long binId) {
        return new DateTime(
                extractYear(binId),
                extractNumberOfUnit(binId) * numberOfElementInUnit() + 1,
                1,
                0, 0, 0, 0, GJChronology.getInstanceUTC()).getMillis();
    }

    @Override
    public String getLabel(long binId) {
        return format(extractYear(binId), extractNumberOfUnit(binId) + 1); // +1 as Joda default value is 1 for month
    }

    private int extractYear(long binId) {
        return (int)(binId / numberOfUnitInYear());
    }

    private int extractNumberOfUnit(long binId) {
        return (int)(binId % numberOfUnitInYear());
    }

}
