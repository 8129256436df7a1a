/*
 * Warns when the machine's physical memory, as reported by the injected
 * OperatingSystemInformation, falls into one of two bands. Below 32 GiB is reported with critical
 * severity, and from 32 GiB up to but not including 64 GiB with medium severity. At 64 GiB or more
 * nothing is reported. The memory figure is formatted once and reused in whichever message is
 * produced.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.OperatingSystemInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MemoryDetector implements SanityCheckDetectorBase {

    /**
     * The int product 1073741824 fits in an int and is widened to long here. Because this constant
     * is a long, the 32 and 64 multiples below use long arithmetic and do not overflow.
     */
    static final long GIB_IN_BYTES = 1024 * 1024 * 1024;
    static final long MINIMUM_REQUIRED_MEMORY_IN_BYTES = 32 * GIB_IN_BYTES;
    static final long LARGE_MEMORY_THRESHOLD_IN_BYTES = 64 * GIB_IN_BYTES;

    private final OperatingSystemInformation operatingSystemInformation;

    /**
     * Dependency injected through the constructor; it is the only source of the memory figure
     * checked in runAnalysis.
     */
    @Autowired
    public MemoryDetector(final OperatingSystemInformation operatingSystemInformation) {
        this.operatingSystemInformation = operatingSystemInformation;
    }

    public enum Codes implements InfoMessage.MessageCode {
        WARN_MISC_MEMORY_BELOW_MINIMUM_REQUIRED("Memory - Memory is below absolute minimum required", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_MEMORY_QUITE_SMALL("Memory - Memory is relatively small", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }

    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        long totalMemoryInBytes = operatingSystemInformation.getTotalMemoryInBytes();
        String formattedMemory = formatMemory(totalMemoryInBytes);

        // The two bands exclude each other, so an excluded below-minimum code does not fall
        // through to the quite-small check. For example, a 16 GiB machine with that code excluded
        // reports nothing.
        if (totalMemoryInBytes < MINIMUM_REQUIRED_MEMORY_IN_BYTES) {
            if(!exclusionList.contains(Codes.WARN_MISC_MEMORY_BELOW_MINIMUM_REQUIRED.getCode())) {
                messages.withWarningV(
                        MemoryDetector.Codes.WARN_MISC_MEMORY_BELOW_MINIMUM_REQUIRED,
                        InfoMessage.InfoMessageWarningSeverity.CRITICAL,
                        "Physical memory is below the minimum required memory: this machine has %s of RAM, but at least 32 GB is required.",
                        formattedMemory
                );
            }
        } else if(totalMemoryInBytes < LARGE_MEMORY_THRESHOLD_IN_BYTES) {
            // For example, 48 GiB (51539607552 bytes) lands in this band, while exactly 64 GiB
            // does not.
            if(!exclusionList.contains(Codes.WARN_MISC_MEMORY_QUITE_SMALL.getCode())) {
                messages.withWarningV(
                        MemoryDetector.Codes.WARN_MISC_MEMORY_QUITE_SMALL,
                        InfoMessage.InfoMessageWarningSeverity.MEDIUM,
                        "Physical memory is not very large: this machine has %s of RAM, which may limit what can be done.",
                        formattedMemory
                );
            }
        }
        return messages;
    }

    /**
     * Divides by one GiB as a double and keeps one decimal in the default locale. For example,
     * 34359738368 bytes gives 32.0 GB.
     */
    static String formatMemory(long totalMemoryInBytes) {
        return String.format("%.1f GB", totalMemoryInBytes / (double) GIB_IN_BYTES);
    }
}
