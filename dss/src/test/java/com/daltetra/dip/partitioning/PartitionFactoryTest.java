/*
 * Checks PartitionFactory.fromPartitionSpec and fromIdentifier against a scheme with a day
 * dimension followed by an exact-value country dimension, so a partition id is a day and a country
 * joined by a vertical bar.
 */
package com.daltetra.dip.partitioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Partition specs as a job or a dataset build request names them, against a dataset partitioned
 * by day and by an exact value.
 */
public class PartitionFactoryTest {
    private static PartitioningScheme dayAndCountry() {
        return PartitioningScheme.createTimePartitioningScheme("day", TimeDimension.Period.DAY)
                .addDimension(new ExactValueDimension("country"));
    }

    @Test
    public void expandsARangeOfDaysTimesEachValue() {
        // Commas separate specs and a vertical bar separates dimensions; a slash gives an
        // inclusive day range, expanded day by day across the leap day 2024-02-29 into March, and
        // each day is paired with that spec's country.
        List<String> ids = PartitionFactory.fromPartitionSpec(dayAndCountry(), "2024-02-28/2024-03-01|FR,2024-01-05|US")
                .stream().map(Partition::id).collect(Collectors.toList());
        assertEquals(List.of("2024-02-28|FR", "2024-02-29|FR", "2024-03-01|FR", "2024-01-05|US"), ids);
    }

    @Test
    public void rejectsSpecsThatDoNotFitTheScheme() {
        // A spec with one value for a two-dimension scheme is rejected, as is an identifier with
        // three.
        assertThrows(IllegalArgumentException.class, () -> PartitionFactory.fromPartitionSpec(dayAndCountry(), "2024-01-05"));
        assertThrows(IllegalArgumentException.class, () -> PartitionFactory.fromIdentifier(dayAndCountry(), "2024-01-05|FR|x"));
        // Without a scheme, a dated spec is rejected while NP gives a single partition with id NP.
        assertThrows(IllegalArgumentException.class, () -> PartitionFactory.fromPartitionSpec(null, "2024-01-05"));
        assertEquals("NP", PartitionFactory.fromPartitionSpec(null, "NP").get(0).id());
    }
}
