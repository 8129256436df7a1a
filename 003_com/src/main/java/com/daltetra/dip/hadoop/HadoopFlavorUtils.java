/*
 * Holds one process-wide description of the Hadoop distribution and answers version and feature
 * questions from it. The static initializer reads it once from the environment. The JSON variable
 * DKU_HADOOP_FLAVOR2 takes precedence; without it only the flavor is known, taken from
 * DKU_HADOOP_FLAVOR or "generic". setFlavorForTest replaces that state directly. The isAtLeast and
 * isCDH7AtLeast variants that take no version string read the running Hadoop version by reflection
 * on each call, so no Hadoop class is needed to load this one.
 */
package com.daltetra.dip.hadoop;

import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static repository of methods to identify the Hadoop environment.
 */
public class HadoopFlavorUtils {
    /**
     * Shared state read by every accessor below; set in the static initializer and replaced by
     * setFlavorForTest.
     */
    private static HadoopFlavorDetails data;
    static {
        final String dataStr = System.getenv("DKU_HADOOP_FLAVOR2");
        if (dataStr == null) {
            data = new HadoopFlavorDetails();
            // A blank or unset value gives generic. Otherwise Flavor.valueOf needs the exact
            // lower-case constant name, and any other value throws IllegalArgumentException, which
            // fails class initialization.
            data.flavor = Flavor.valueOf(StringUtils.defaultIfBlank(System.getenv("DKU_HADOOP_FLAVOR"), "generic"));
        } else {
            // In this branch every field, flavor included, comes from the JSON document.
            data = JSON.parse(dataStr, HadoopFlavorDetails.class);
        }
        Logger.getLogger("x").info("**** Hadoop flavor **** " + JSON.log(data));
    }

    public enum Flavor {
        cdh5,
        cdh6,
        cdh7,
        hdp,
        mapr,
        generic
    }

    public static class HadoopFlavorDetails {
        public Flavor flavor;
        public Integer hdpMajor;
        /**
         * Left null when unknown; getCDHVersion turns null into NaN.
         */
        public Float cdhMajorMinor;
        public boolean hiveSupportsMREngine;
        public boolean hive3;
    }

    /**
     * Leaves cdhMajorMinor null, so getCDHVersion returns NaN afterwards.
     */
    public static void setFlavorForTest(Flavor flavor, Integer hdpMajor, boolean hiveSupportsMREngine, boolean hive3) {
        data = new HadoopFlavorDetails();
        data.flavor = flavor;
        data.hdpMajor = hdpMajor;
        data.hive3 = hive3;
        data.hiveSupportsMREngine = hiveSupportsMREngine;
    }

    public static boolean hiveSupportsMREngine() {
        return data.hiveSupportsMREngine;
    }

    public static boolean isHive3() {
        return data.hive3;
    }

    /* Hadoop distribution */

    public static boolean isHDP3() {
        // An unknown hdpMajor counts as not HDP 3. The && skips it for
        // other flavors.
        return data.flavor == Flavor.hdp && data.hdpMajor != null && data.hdpMajor == 3;
    }

    public static boolean isCDH6() {
        return data.flavor == Flavor.cdh6;
    }

    public static boolean isCDH7() {
        return data.flavor == Flavor.cdh7;
    }

    public static boolean isCDHAtLeast6() {
        return data.flavor == Flavor.cdh6 || data.flavor == Flavor.cdh7;
    }

    public static float getCDHVersion() {
        // NaN makes every numeric comparison false, so a check such as getCDHVersion() >= 7.1
        // fails when the version is unknown.
        return data.cdhMajorMinor == null ? Float.NaN : data.cdhMajorMinor;
    }

    public static boolean isStandalone() {
        return data.flavor == Flavor.generic;
    }

    /* Best effort to get the Hadoop version, looked up by reflection */

    private static String getHadoopVersion() {
        try {
            // The class is loaded by name, so nothing here links to Hadoop at compile time.
            // getVersion is static, hence invoke(null). Any failure, such as a missing class, is
            // logged and reported as null.
            final Class<?> versionInfoClazz = HadoopFlavorUtils.class.getClassLoader().loadClass("org.apache.hadoop.util.VersionInfo");
            final Method getVersionMethod = versionInfoClazz.getMethod("getVersion");
            return (String) getVersionMethod.invoke(null);
        } catch (Exception e) {
            Logger.getLogger("dip.hadoop").warn("Unable to sniff version, assuming none: " + ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }

    public static boolean isCDH7AtLeast(int... atLeastParts) {
        final String version = getHadoopVersion();
        // Returns false without parsing when the version cannot be read or the flavor is not cdh7.
        return version != null && isCDH7() ? isCDH7AtLeast(version, atLeastParts) : false;
    }

    public static boolean isCDH7AtLeast(String version, int... atLeastParts) {
        final String[] parts = version.split("\\.");
        if (parts.length != 7) {
            Logger.getLogger("dip.hadoop").warn("Unable to sniff Hadoop CDH7 version " + version + ", assuming none");
            return false;
        }
        // The string must have exactly seven dot-separated parts, and comparison starts at the
        // fourth (index 3). With "1.2.3.4.5.6.7", (4, 5) gives true after two equal parts; (4, 6)
        // gives false because 6 is above 5; and (3) gives true because 3 is below 4.
        int idx = 3;
        for (int atLeastPart : atLeastParts) {
            if (atLeastPart != Integer.parseInt(parts[idx])) {
                return atLeastPart < Integer.parseInt(parts[idx]);
            }
            idx++;
        }
        // Reached when every requested part equals the version's part, or when no part was
        // requested.
        return true;
    }

    public static boolean isAtLeast(int... atLeastParts) {
        final String version = getHadoopVersion();
        return version != null ? isAtLeast(version, atLeastParts) : false;
    }

    /**
     * Compare this Hadoop version to provided values.
     *
     * WARNING the following condition is considered true: isAtLeast("2.6", 2, 6, 0, 0)
     *
     * @param atLeastParts integers to compare to the version parts, most significant first
     */
    static boolean isAtLeast(String version, int... atLeastParts) {
        Logger.getLogger("dip.hadoop").warn("Compare hadoop version '" + version + "' to " + Arrays.toString(atLeastParts));
        if (version == null) {
            return false;
        }
        // Each pass consumes one leading token from version and compares it with the next
        // requested part. The first difference decides, and equality on all parts falls through to
        // true.
        for (int atLeastPart : atLeastParts) {
            int versionPart;
            // The version has run out, so the remaining requested parts must all be zero; this is
            // why "2.6" satisfies 2, 6, 0, 0.
            if (version.isEmpty()) {
                if (atLeastPart != 0) {
                    return false;
                }
            } else {
                final int dotPos = version.indexOf('.');
                final int dashPos = version.indexOf('-');
                final int underscorePos = version.indexOf('_');
                if (dotPos > 0) { // it's likely something like 2.7.0
                    try {
                        versionPart = Integer.parseInt(version.substring(0, dotPos));
                    } catch (Exception e) {
                        // A token that is not a number counts as 0, here and in the two branches
                        // below.
                        versionPart = 0;
                    }
                    version = version.substring(dotPos + 1);
                } else if (dashPos > 0 || underscorePos > 0) { // last part with a suffix, for example 0-mapr...
                    try {
                        final int separatorPos = Math.min((dashPos < 0 ? version.length() : dashPos), (underscorePos < 0 ? version.length() : underscorePos));
                        versionPart = Integer.parseInt(version.substring(0, separatorPos));
                    } catch (Exception e) {
                        versionPart = 0;
                    }
                    version = "";
                } else { // it's the last part of the version, without suffix
                    try {
                        versionPart = Integer.parseInt(version);
                    } catch (Exception e) {
                        versionPart = 0;
                    }
                    version = "";
                }
                if (versionPart < atLeastPart) {
                    return false;
                } else if (versionPart > atLeastPart) {
                    return true;
                }
            }
        }
        return true;
    }
}
