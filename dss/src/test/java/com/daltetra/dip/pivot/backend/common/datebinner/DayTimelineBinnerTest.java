/*
 * Checks that a timestamp before the epoch is binned into, and labelled with, its own day.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DayTimelineBinnerTest {

    @Test
    void binsADateBefore1970IntoItsOwnDay() {
        DayTimelineBinner binner = new DayTimelineBinner();
        // This is -43,200,000 ms, so truncating division by a day's length would give day 0
        // instead.
        long noon = Instant.parse("1969-12-31T12:00:00Z").toEpochMilli();
        assertEquals("1969-12-31", binner.getLabel(binner.getBinId(noon)));
    }
}
