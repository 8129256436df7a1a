/*
 * Reports host facts for sanity checks: whether the JVM runs on Linux, and the machine's total
 * physical memory in bytes.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.apache.commons.lang.SystemUtils;
import org.springframework.stereotype.Component;

@Component
public class OperatingSystemInformation {

    public boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    public long getTotalMemoryInBytes() {
        // The cast to the com.sun variant is needed because the standard interface has no
        // physical-memory getter.
        OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean();
        return bean.getTotalPhysicalMemorySize();
    }
}
