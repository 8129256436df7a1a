package com.daltetra.dip.externalinfras.snowpark.datamodel;

import org.apache.commons.lang3.StringUtils;

/**
 * The CPU, memory and GPU amounts of a Snowpark container, as written in its service
 * specification (such as "0.5", "2Gi", "1"). A blank value means that the amount is not set.
 */
public class SnowparkResource {
    public String cpu;
    public String memory;
    public String gpu;

    /**
     * True when none of the amounts is set, in which case the section is left out of the
     * specification.
     */
    public boolean isEmpty() {
        return StringUtils.isAllBlank(cpu, memory, gpu);
    }
}
