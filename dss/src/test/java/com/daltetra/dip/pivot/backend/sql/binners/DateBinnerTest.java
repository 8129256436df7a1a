/*
 * Checks the labels a day-mode date binner gives for epoch-second values that arrive unsorted, two
 * of them on the same day.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import gnu.trove.list.array.TLongArrayList;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DateBinnerTest {

    @Test
    void ordersTheDaysByValueWhenTwoValuesFallInTheSameDay() {
        // Values in seconds, as they come from SQL: two of them on January 1st.
        TLongArrayList values = new TLongArrayList(new long[]{
                Instant.parse("2024-01-03T10:00:00Z").getEpochSecond(),
                Instant.parse("2024-01-01T08:00:00Z").getEpochSecond(),
                Instant.parse("2024-01-01T20:00:00Z").getEpochSecond()});
        DateBinner binner = new DateBinner(DateAxisParams.BinningMode.DAY, values, false, false);

        List<String> labels = binner.getAxisElts().stream().map(elt -> elt.label).toList();
        // Three labels are expected for three values: January 1st appears once for its two values,
        // and January 2nd, on which no value falls, comes last.
        assertEquals(List.of("2024-01-03", "2024-01-01", "2024-01-02"), labels);
    }
}
