/*
 * Bins timestamps into ISO weeks through WeekYear. The bin id is the 1-based week count since the
 * origin week, and the start timestamp and label are rebuilt from that id alone.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;

public class WeekTimelineBinner extends AbstractTimelineBinner {
    @Override
    public long getBinId(long timestamp) {
        return WeekYear.fromTimestamp(timestamp).weekNumberSinceOrigin;
    }

    @Override
    public long getBinStartTimestamp(long binId) {
        // The int cast holds for ids produced by getBinId, which come from an int field.
        return WeekYear.fromWeekNumberSinceOrigin((int) binId).getWeekStartTimestamp();
    }

    @Override
    public String getLabel(long binId) {
        return WeekYear.fromWeekNumberSinceOrigin((int) binId).getWeekLabel();
    }

    @Override
    DateRounding dateRounding() {
        return DateRounding.WEEK;
    }
}
