/*
 * Puts one ISO-8601 instant into a row's time column. It then checks that a computer for a yearly
 * time partitioning, reading that column in UTC, names the row's partition by its four-digit year
 * alone.
 */
package com.daltetra.dip.datasets.streamwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;

/** The target partition of a row appended to a dataset partitioned on the time in one of its columns. */
class RowColumnTargetPartitionComputerTest {
    @Test
    void putsARowOfAYearPartitionedTargetInItsYear() {
        StreamColumnFactory cf = new StreamColumnFactory();
        StreamRow row = new StreamRow();
        row.put(cf.column("ingested_at"), "2024-06-01T10:00:00Z");
        // The zone only matters for instants near a year boundary. 2024-06-01T10:00Z is mid-year,
        // so it falls in 2024 under any offset of at most fourteen hours.
        RowColumnTargetPartitionComputer computer = new RowColumnTargetPartitionComputer(
                PartitioningScheme.createTimePartitioningScheme(TimeDimension.Period.YEAR), "ingested_at", ZoneOffset.UTC, cf);
        assertEquals("2024", computer.compute(row));
    }
}
