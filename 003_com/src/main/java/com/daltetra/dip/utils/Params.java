package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A set of string key/value settings (such as the dip.properties or the dku properties of a
 * connection), with typed getters that fall back to a default value.
 */
public class Params {
    private final Map<String, String> params = new HashMap<>();

    public Params() {
    }

    public Params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public Params add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public Map<String, String> getAll() {
        return Collections.unmodifiableMap(params);
    }

    /** The value, or null if it is not set */
    public String getParam(String key) {
        return params.get(key);
    }

    public String getParam(String key, String defaultValue) {
        String value = params.get(key);
        return value != null ? value : defaultValue;
    }

    /** The value, or "" if it is not set */
    public String getParamOrEmpty(String key) {
        return getParam(key, "");
    }

    /** With defaultIfBlank, a blank value also gives the default */
    public String getParam(String key, String defaultValue, boolean defaultIfBlank) {
        String value = params.get(key);
        return value == null || (defaultIfBlank && StringUtils.isBlank(value)) ? defaultValue : value;
    }

    /** The value; throws if it is not set */
    public String getMandParam(String key) {
        String value = params.get(key);
        if (value == null) {
            throw ErrorContext.iaef("Missing mandatory parameter: %s", key);
        }
        return value;
    }

    /** The value; throws if it is not set or blank */
    public String getNonEmptyMandParam(String key) {
        String value = getMandParam(key);
        if (StringUtils.isBlank(value)) {
            throw ErrorContext.iaef("Mandatory parameter is empty: %s", key);
        }
        return value;
    }

    /** A value that is absent or blank takes the default */
    private String getNonBlank(String key) {
        String value = params.get(key);
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    private IllegalArgumentException invalid(String key, String type) {
        return ErrorContext.iaef("Invalid %s value for parameter %s: %s", type, key, params.get(key));
    }

    public int getIntParam(String key) {
        String value = getNonBlank(key);
        if (value == null) {
            throw ErrorContext.iaef("Missing mandatory parameter: %s", key);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw invalid(key, "integer");
        }
    }

    public int getIntParam(String key, int defaultValue) {
        String value = getNonBlank(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw invalid(key, "integer");
        }
    }

    /** Like {@link #getIntParam(String, int)}, but an invalid value also gives the default */
    public int getIntParamOrElse(String key, int defaultValue) {
        String value = getNonBlank(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLongParam(String key, long defaultValue) {
        String value = getNonBlank(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw invalid(key, "integer");
        }
    }

    public double getDoubleParam(String key, double defaultValue) {
        String value = getNonBlank(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw invalid(key, "number");
        }
    }

    public float getFloatParam(String key, float defaultValue) {
        String value = getNonBlank(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw invalid(key, "number");
        }
    }

    /** "true" (any case) is true, any other value false */
    public boolean getBoolParam(String key, boolean defaultValue) {
        String value = getNonBlank(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** The comma-separated values, trimmed, empty ones left out; an empty list if not set */
    public List<String> getCSVParamAsList(String key) {
        return getCSVParamAsList(key, "");
    }

    public List<String> getCSVParamAsList(String key, String defaultValue) {
        String value = getParam(key, defaultValue);
        List<String> ret = new ArrayList<>();
        if (value == null) {
            return ret;
        }
        Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(ret::add);
        return ret;
    }

    /** The params of all, the later ones taking precedence; null ones are skipped */
    public static Params merged(Params... all) {
        Params ret = new Params();
        for (Params p : all) {
            if (p != null) {
                ret.params.putAll(p.params);
            }
        }
        return ret;
    }

    /** The values of a separated list, trimmed, empty ones left out; the default applies when value is empty */
    public static List<String> getFromCSVList(String value, String defaultValue, String separator) {
        String v = StringUtils.isEmpty(value) ? defaultValue : value;
        List<String> ret = new ArrayList<>();
        if (v == null) {
            return ret;
        }
        for (String s : StringUtils.splitByWholeSeparatorPreserveAllTokens(v, separator)) {
            if (!s.trim().isEmpty()) {
                ret.add(s.trim());
            }
        }
        return ret;
    }

    public static List<Integer> getFromCSVIntList(String value, String defaultValue, String separator) {
        List<Integer> ret = new ArrayList<>();
        for (String s : getFromCSVList(value, defaultValue, separator)) {
            try {
                ret.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw ErrorContext.iaef("Invalid integer in list '%s': %s", value, s);
            }
        }
        return ret;
    }

    /** The single character given, possibly as a Java escape such as \\t or \\u0001 */
    public static char getAsChar(String value) {
        String unescaped = value == null ? null : (value.length() == 1 ? value : StringEscapeUtils.unescapeJava(value));
        if (unescaped == null || unescaped.length() != 1) {
            throw ErrorContext.iaef("Expected a single character, got '%s'", value);
        }
        return unescaped.charAt(0);
    }

    @Override
    public String toString() {
        return "Params" + params.keySet();
    }
}
