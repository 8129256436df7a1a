package com.daltetra.dip.containers.exec.kubernetes;

import java.math.BigDecimal;

/**
 * A Kubernetes CPU quantity, in cores: "500m" is half a core, "2" two cores.
 */
public class CpuQuantity extends KubernetesMetricQuantityBase {
    private static final BigDecimal MILLI_COEFFICIENT = BigDecimal.valueOf(1000L);

    public CpuQuantity(final String cpu) {
        super(cpu);
    }

    /**
     * In millicores, truncated toward zero: "500m" gives 500, "1.5" gives 1500, "100u" gives 0.
     */
    public int getAsMilli() {
        return number.multiply(MILLI_COEFFICIENT).intValue();
    }
}
