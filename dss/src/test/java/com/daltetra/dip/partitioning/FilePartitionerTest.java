package com.daltetra.dip.partitioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The folder of a partition of a dataset whose files are laid out by an exact value.
 */
public class FilePartitionerTest {
    @Test
    public void keepsADollarSignOfTheValueInTheFolder() {
        PartitioningScheme scheme = new PartitioningScheme()
                .withFilePathPattern("/%{currency}/.*")
                .addDimension(new ExactValueDimension("currency"));
        Partition p = PartitionFactory.fromIdentifier(scheme, "US$");
        assertEquals("/US$/", FilePartitioner.computePartitionRelPathAsFolder(p, scheme));
    }
}
