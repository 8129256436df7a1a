/*
 * Converts a memory quantity, whose number is in bytes, to whole megabytes or mebibytes.
 */
package com.daltetra.dip.containers.exec.kubernetes;

import java.math.BigDecimal;

public class MemoryQuantity extends KubernetesMetricQuantityBase {
    private static final BigDecimal MB_COEFFICIENT = BigDecimal.ONE.divide(BigDecimal.TEN.pow(6));
    private static final BigDecimal MIB_COEFFICIENT = BigDecimal.ONE.divide((new BigDecimal(1024)).pow(2));

    public MemoryQuantity(final String memory) {
        super(memory);
    }

    /**
     * longValue truncates, so "1500k" (1,500,000 bytes) gives 1.
     */
    public long getAsMb() {
        return number.multiply(MB_COEFFICIENT).longValue();
    }

    /**
     * Truncates too, so "1536Ki" (1.5 MiB) gives 1.
     */
    public long getAsMib() {
        return number.multiply(MIB_COEFFICIENT).longValue();
    }
}
