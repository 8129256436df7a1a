/*
 * Reads heap sizes from the javaopts section of the ini configuration and warns on two conditions.
 * The first is any listed Java process with an Xmx strictly between 32 and 48 GiB; the second is
 * fek or jek exceeding a configurable threshold. runAnalysis runs each check unless its code is
 * excluded and merges the per-key results, and both checks share getXmxValueInBytes to turn
 * strings like 8g into bytes. A missing key produces no message, while a value that does not parse
 * produces a fatal message under that check's code.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class JVMConfigurationDetector implements SanityCheckDetectorBase {
    /**
     * Both bounds are exclusive in warnIfXmxInRedZone, so exactly 32g (34359738368 bytes) or
     * exactly 48g is not flagged.
     */
    private static final long RED_ZONE_MIN_IN_BYTES = 32l * 1024 * 1024 * 1024; // 32 GB
    private static final long RED_ZONE_MAX_IN_BYTES = 48l * 1024 * 1024 * 1024; // 48 GB
    /**
     * Accepts a run of digits followed by an optional single k, m or g in any case. Decimals and
     * longer suffixes are rejected, so 1.5g or 8gb fail to match.
     */
    private static final Pattern xmxPattern = Pattern.compile("(?<value>\\d+)(?<unit>[kmg]?)", Pattern.CASE_INSENSITIVE);
    /**
     * Key prefixes for the red-zone check; runAnalysis appends .xmx to each, e.g. backend becomes
     * backend.xmx.
     */
    private static final List<String> javaProcesses = Arrays.asList("apimain", "dku", "backend", "fek", "hproxy", "jek", "cak", "eventserver");
    /**
     * Serves as the default for the dku.sanitycheck.jvm.kernelXmxThreshold parameter and as the
     * fallback when that parameter cannot be parsed.
     */
    public static final String KERNEL_XMX_DEFAULT_THRESHOLD = "4g";

    public enum Codes implements InfoMessage.MessageCode {
        WARN_JVM_CONFIG_XMX_IN_RED_ZONE("JVM configuration - Sub optimal Xmx value", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_JVM_CONFIG_KERNEL_XMX_OVER_THRESHOLD("JVM configuration - Xmx value for kernel over threshold", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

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
        // Runs one red-zone check per listed process, and merges the results so several processes
        // can each add their own message.
        if(!exclusionList.contains(Codes.WARN_JVM_CONFIG_XMX_IN_RED_ZONE.name())) {
            for (String javaProcess: javaProcesses) {
                messages.mergeFrom(warnIfXmxInRedZone(javaProcess + ".xmx"));
            }
        }
        if(!exclusionList.contains(Codes.WARN_JVM_CONFIG_KERNEL_XMX_OVER_THRESHOLD.name())) {
            messages.mergeFrom(warnIfXmxOverThreshold("fek.xmx"));
            messages.mergeFrom(warnIfXmxOverThreshold("jek.xmx"));
        }
        return messages;
    }

    /**
     * Returns an empty result when the key is absent. For example, 40g is 42949672960 bytes, which
     * lies inside the exclusive 32g to 48g range and yields a warning.
     */
    private SanityCheckInfoMessages warnIfXmxInRedZone(String xmxKey) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        String xmx = getJavaOpts(xmxKey);
        if (xmx == null) {
            return messages;
        }

        try {
            long valueInBytes = getXmxValueInBytes(xmx);
            if(valueInBytes > RED_ZONE_MIN_IN_BYTES && valueInBytes < RED_ZONE_MAX_IN_BYTES) {
                messages.withWarningV(
                        Codes.WARN_JVM_CONFIG_XMX_IN_RED_ZONE,
                        "the %s value of '%s' is over 32g and under 48g which is likely to waste memory",
                        xmxKey, getJavaOpts(xmxKey)
                );
            }
        } catch (ParseException e) {
            // Could not parse Xmx; return an error with the unparseable Xmx value.
            messages.withFatalV(
                    Codes.WARN_JVM_CONFIG_XMX_IN_RED_ZONE,
                    "Could not parse %s value of '%s'  as it does not follow the <size>[g|G|m|M|k|K] pattern",
                    xmxKey,xmx
            );
        }
        return messages;
    }

    /**
     * Compares the key's heap size with the threshold parameter using a strict comparison. With
     * the default 4g the limit is 4294967296 bytes, so 6g warns while exactly 4g does not.
     */
    private InfoMessage.InfoMessages warnIfXmxOverThreshold(String xmxKey) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        String xmx = getJavaOpts(xmxKey);
        if (xmx == null) {
            return messages;
        }

        String xmxThreshold = DKUApp.getParams().getParam("dku.sanitycheck.jvm.kernelXmxThreshold", KERNEL_XMX_DEFAULT_THRESHOLD);
        long xmxThresholdInBytes = 0;
        try {
            xmxThresholdInBytes = getXmxValueInBytes(xmxThreshold);
        } catch (ParseException e) {
            // Could not parse the threshold; log it and fall back to the default threshold.
            logger.errorV(
                    e, "Could not parse dku.sanitycheck.jvm.kernelXmxThreshold value of '%s'  as it does not follow the <size>[g|G|m|M|k|K] pattern",
                    xmxThreshold
            );
            // Reassigning xmxThreshold matters because the warning text reports it, so the message
            // shows the limit actually applied rather than the unparseable input.
            xmxThreshold = KERNEL_XMX_DEFAULT_THRESHOLD;
            try {
                xmxThresholdInBytes = getXmxValueInBytes(xmxThreshold);
            } catch (ParseException e2) {
                // Default setting cannot fail
            }
        }

        try {
            // An Xmx value that does not parse goes to the catch below and is reported as fatal,
            // not as over the threshold.
            if(getXmxValueInBytes(xmx) > xmxThresholdInBytes) {
                messages.withWarningV(
                        Codes.WARN_JVM_CONFIG_KERNEL_XMX_OVER_THRESHOLD,
                        "the %s value of '%s' is over the recommended maximum of %s",
                        xmxKey, getJavaOpts(xmxKey), xmxThreshold
                );

            }
        } catch (ParseException e) {
            // Could not parse Xmx; return an error with the unparseable Xmx value.
            messages.withFatalV(
                    Codes.WARN_JVM_CONFIG_KERNEL_XMX_OVER_THRESHOLD,
                    "Could not parse %s value of '%s' as it does not follow the <size>[g|G|m|M|k|K] pattern",
                    xmxKey, xmx
            );
        }
        return messages;
    }

    /**
     * Every configuration read in this class goes through here, so a subclass can return fixed
     * values. Callers treat a null result as an unset key and skip the check.
     */
    @VisibleForTesting
    protected String getJavaOpts(String key) {
        return DKUApp.getIniValue("javaopts", key);
    }

    /**
     * The switch has no break statements, so each unit falls through to the ones below it. g
     * multiplies by 1024 three times, so 2g gives 2147483648; m multiplies twice, k once, and an
     * empty unit leaves a plain byte count. The input is trimmed first, and a non-match throws
     * ParseException carrying the raw string at offset 0.
     */
    private static long getXmxValueInBytes(String xmx) throws ParseException {
        Matcher matcher = xmxPattern.matcher(xmx.trim());
        if (!matcher.matches()) {
            throw new ParseException(xmx, 0);
        }
        long valueInBytes = Long.parseLong(matcher.group("value"));
        switch (matcher.group("unit").toLowerCase()) {
            case "g":
                valueInBytes *= 1024;
            case "m":
                valueInBytes *= 1024;
            case "k":
                valueInBytes *= 1024;
        }
        return valueInBytes;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.jvmconfigdetector");

}
