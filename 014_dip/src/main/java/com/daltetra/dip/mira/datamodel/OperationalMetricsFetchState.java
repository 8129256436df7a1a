package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.TimeBucket;

import java.time.DayOfWeek;
import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one exclusive end per TimeBucket. EnumMap iterates in TimeBucket declaration order.
 */
public class OperationalMetricsFetchState {
    public String timezone;
    public DayOfWeek metricsWeekStartDay;

    // the exclusive end of the range already fetched.
    public Map<TimeBucket, String> queryEndExclusive = new EnumMap<>(TimeBucket.class);
}
