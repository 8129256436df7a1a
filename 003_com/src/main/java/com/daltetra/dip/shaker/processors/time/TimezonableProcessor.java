/*
 * Base for single-row processors that need a timezone for each row. A subclass adds the two
 * timezone parameters with appendTimezoneParams, calls initTimezonableWithParams from its own
 * initialization, and then asks getTimezone for each row. The timezone comes from a fixed id, from
 * a zone id read from a column, or from a GeoIP lookup of an IP address column. The GeoIP database
 * file is declared in gatherRequirements and received in setRequiredFiles, which must happen
 * before initializing in IP mode.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.ShortTimezoneList;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.geoip.fastgeo.FastGeoIP2;
import com.daltetra.geoip.fastgeo.GeoIPService;
import com.google.common.net.InetAddresses;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public abstract class TimezonableProcessor extends SingleRowProcessor implements Processor, ProcessorWithResourceFiles {

    /**
     * srcType picks the getTimezone branch. staticTimezone is used only for a fixed zone, inferCol
     * only for the two column modes, and geoIP only for the IP mode.
     */
    private TZSourceType srcType;
    private DateTimeZone staticTimezone;
    private Column inferCol;
    private FastGeoIP2 geoIP;
    private File geoIPDBFile;

    public enum TZSourceType {
        TZ_FROM_VALUE_COL, TZ_FROM_IP_COL, TZ_FROM_VALUE
    }

    @Override
    public Map<String, File> gatherRequirements() {
        Map<String, File> ret = new HashMap<>();
        // The key used here is the one setRequiredFiles reads back.
        ret.put("dku.geoip.db", new File(ApplicationConfigurator.getInstallFolder(), "resources/GeoLite2City.fgdb.gz"));
        return ret;
    }

    @Override
    public void setRequiredFiles(Map<String, File> requiredFiles) {
        geoIPDBFile = requiredFiles.get("dku.geoip.db");
    }

    public static ProcessorDesc appendTimezoneParams(String language, ProcessorDesc desc) {
        // The sentinel ids "extract_from_column" and "extract_from_ip" in friendlyTimezoneIds are
        // the values initTimezonableWithParams checks. The source column parameter may be left
        // empty.
        return desc
                .withParam(ParamDesc.advancedSelect("timezone_id", translate(language, "SHAKER.PROCESSOR.TimezonableProcessor.DESCRIPTION.TIMEZONE_ID", "Timezone"), "Timezone", friendlyTimezoneIds, friendlyTimezoneNames(language)).withDefaultValue("UTC").withCanBeEmpty(false))
                .withParam("timezone_src", "generic", true, true, translate(language, "SHAKER.PROCESSOR.TimezonableProcessor.DESCRIPTION.TIMEZONE_SRC", "Timezone source column"));
    }

    public void initTimezonableWithParams(String timezoneId, String timezoneSrc) throws Exception {
        DateTimeZone timezone;
        // Any id other than the two sentinels is parsed as a zone id; null, empty or unknown ids
        // make initialization throw IllegalArgumentException.
        if ("extract_from_column".equals(timezoneId)) {
            this.inferCol = getColumnFactory().column(timezoneSrc, ProcessorRole.INPUT_COLUMN);
            this.srcType = TZSourceType.TZ_FROM_VALUE_COL;
        } else if ("extract_from_ip".equals(timezoneId)) {
            this.geoIP = GeoIPService.getInstance(geoIPDBFile);
            this.inferCol = getColumnFactory().column(timezoneSrc, ProcessorRole.INPUT_COLUMN);
            this.srcType = TZSourceType.TZ_FROM_IP_COL;
        } else {
            timezone = parseTimezone(timezoneId);
            this.staticTimezone = timezone;
            this.srcType = TZSourceType.TZ_FROM_VALUE;
        }
    }

    private DateTimeZone parseTimezone(String timeZoneID) throws IllegalArgumentException {
        // The explicit empty check matters because DateTimeZone.forID(null) would return the
        // default zone instead of failing.
        if (timeZoneID == null || timeZoneID.isEmpty()) {
            throw new IllegalArgumentException("Invalid timezone");
        }
        return DateTimeZone.forID(timeZoneID);
    }

    /**
     * Get timezone for this row, or null if we cannot infer the timezone
     */
    protected final DateTimeZone getTimezone(Row row) {
        // Every lookup failure yields null rather than an exception. If initialization never ran,
        // srcType is null and the switch throws NullPointerException.
        switch (srcType) {
        case TZ_FROM_IP_COL:
            String ipSource = row.get(inferCol);
            InetAddress addr = null;
            try {
                // Values of two characters or fewer are not parsed. Malformed addresses are
                // swallowed, leaving addr null so the row gets null.
                if (ipSource != null && ipSource.length() > 2)
                    addr = InetAddresses.forString(ipSource);
            } catch (IllegalArgumentException e) {
            }
            if (addr != null) {
                try {
                    // A missing GeoIP record, a missing zone or any lookup or parse error yields
                    // null.
                    FastGeoIP2.Result details = geoIP.find(addr);
                    if (details == null)
                        return null;
                    String tz  =details.getTimezone();
                    if (tz == null)
                        return null;
                    return parseTimezone(tz);
                } catch (Exception e) {
                    return null;
                }
            } else
                return null;
        case TZ_FROM_VALUE:
            return this.staticTimezone;
        case TZ_FROM_VALUE_COL:
            String tzSource = row.get(inferCol);
            if (tzSource == null)
                return null;
            else {
                try {
                    return parseTimezone(tzSource);
                } catch (Exception e) {
                    return null;
                }
            }
        default:
            // All three source types return above, so this branch is only for completeness.
            throw new Error("unreachable");
        }
    }

    protected static String translate(String language, String translationID, String defaultValue) {
        // The translation service bean is looked up on every call, and the default text is passed
        // along for the service to use.
        TranslationService sts = SpringUtils.getBean(TranslationService.class);
        return sts.translateNoContext(language, translationID, defaultValue);
    }

    public static final String[] friendlyTimezoneIds = ShortTimezoneList.concatTo("UTC", "extract_from_column", "extract_from_ip");

    public static final String[] friendlyTimezoneNames(String language) {
        // Built with the same concatTo call shape as friendlyTimezoneIds, so the names line up
        // with the ids.
        return ShortTimezoneList.concatTo("UTC", translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.USE_TZ_COLUMN", "Use TZ column"), translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.USE_IP_COLUMN", "Use IP column"));
    }
}
