package com.daltetra.dip.pivot.backend.common.datebinner;

import java.util.List;

/**
 * Sizes and labels of the cyclic date bins. Days start on Monday, as ISO days of week do.
 */
class DateBinnerConstants {
    static final int NUMBER_OF_DAYS_IN_WEEK = 7;
    static final int NUMBER_OF_MONTH_IN_YEAR = 12;

    static final List<String> DAY_OF_WEEK_LABELS = List.of(
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");
    static final List<String> MONTH_OF_YEAR_LABELS = List.of(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December");

    private DateBinnerConstants() {
    }
}
