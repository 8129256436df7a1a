/*
 * Helpers for dataset read requests. They hold the settings of a streaming read and resolve a
 * format name plus optional JSON params into format metadata and parameters. They also parse the
 * sampling, column-list and format-param strings that come in as request values.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatasetReadAPIUtils {

    private static DKULogger logger = DKULogger.getLogger("dku.api.datasets");

    public static class DatasetStreamingRequestSettings {
        public String format;
        public JsonObject formatParams;
        public SamplingParam sampling;
        public List<String> columns;
        public String partitions;
        public String filterExpression;
        public String readSessionId;
    }

    public static class FormatDef {
        public FormatMeta<?, ?> formatMeta;
        public FormatParams params;
    }

    /**
     * Three fixed tab-separated names map to the csv format with the standard tab Excel config;
     * formatParams is ignored for them. They differ in header parsing, and the fast variant also
     * turns off double normalization and ignores type mismatches silently. A blank name throws the
     * error built by ErrorContext.iae.
     */
    public static FormatDef getFormatDef(String format, JsonObject formatParams) {
        FormatDef ret = new FormatDef();
        if (StringUtils.isBlank(format)) throw ErrorContext.iae("Format name is mandatory");
        switch (format) {
            case "tsv-excel-noheader":
                ret.formatMeta = FormatFactory.getMeta("csv");
                CSVFormatConfig cf = CSVFormatConfig.getStandardTabExcelFormat();
                cf.parseHeaderRow = false;
                ret.params = cf;
                return ret;

            case "tsv-excel-noheader-fast-unsafe":
                ret.formatMeta = FormatFactory.getMeta("csv");
                CSVFormatConfig cf1 = CSVFormatConfig.getStandardTabExcelFormat();
                cf1.parseHeaderRow = false;
                cf1.normalizeDoubles = false;
                cf1.writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.IGNORE_SILENT;
                ret.params = cf1;
                return ret;

            case "tsv-excel-header":
                ret.formatMeta = FormatFactory.getMeta("csv");
                cf = CSVFormatConfig.getStandardTabExcelFormat();
                cf.parseHeaderRow = true;
                ret.params = cf;
                return ret;

            default:
                ret.formatMeta = FormatFactory.getMeta(format);
                if (formatParams != null) {
                    // Password fields are left out of the log. Params are converted by serializing
                    // the JsonObject and parsing it into the format's own params class.
                    logger.info("Build format params from:" + JSON.logExceptRecursive(formatParams, Collections.singleton("password")));
                    ret.params = JSON.parse(JSON.json(formatParams), ret.formatMeta.paramsClass());
                } else {
                    logger.info("Use default format params for " + format);
                    try {
                        // Default params need an accessible no-arg constructor on the params
                        // class; failure is rethrown as an Error, not a checked exception.
                        ret.params = ret.formatMeta.paramsClass().newInstance();
                    } catch (InstantiationException | IllegalAccessException e) {
                        throw new Error("The impossible happened", e);
                    }
                }
                return ret;
        }
    }

    public static class MemoryJSONResult {
        List<String> columns = new ArrayList<String>();
        List<String[]> rows = new ArrayList<String[]>();
    }

    /**
     * Blank input means full sampling. Otherwise the string is parsed as JSON, and a missing
     * method becomes HEAD_SEQUENTIAL, so "{}" gives a head-sequential sample.
     */
    public static SamplingParam samplingParamFromString(String sampling) {
        SamplingParam samplingParam;
        if (!StringUtils.isBlank(sampling)) {
            samplingParam = JSON.parse(sampling, SamplingParam.class);
            if (samplingParam.samplingMethod == null) {
                samplingParam.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
            }
        } else {
            samplingParam = SamplingParam.newFull();
        }
        return samplingParam;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives ["a", " b"], and String.split drops
     * trailing empties, so "a,b," gives ["a", "b"]. Blank input returns null, not an empty list.
     */
    public static List<String> columnsListFromString(String columns) {
        if (!StringUtils.isBlank(columns)) {
            String[] colnames = columns.split(",");
            return Lists.newArrayList(colnames);
        }
        return null;
    }

    /**
     * Returns null for blank input, like the columns parser, instead of an empty object.
     */
    public static JsonObject formatParamsFromString(String formatParams) {
        if (!StringUtils.isBlank(formatParams)) {
            return JSON.parse(formatParams, JsonObject.class);
        }
        return null;
    }


}
