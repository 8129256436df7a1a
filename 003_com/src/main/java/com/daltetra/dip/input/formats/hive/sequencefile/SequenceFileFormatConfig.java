package com.daltetra.dip.input.formats.hive.sequencefile;

import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Hive settings for sequence files: a text serde whose fields are separated by Hive's default
 * delimiter (serialization.format 1, i.e. \001), and no table properties.
 */
public class SequenceFileFormatConfig extends HiveFileFormatConfig {

    public static final String DEFAULT_SERDE_CLASS = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
    public static final SortedMap<String, String> DEFAULT_SERDE_PROPERTIES = Collections.unmodifiableSortedMap(new TreeMap<>(Map.of("serialization.format", "1")));

    @Override
    public String getDefaultSerdeClass() {
        return DEFAULT_SERDE_CLASS;
    }

    @Override
    public SortedMap<String, String> getDefaultSerdeProperties() {
        return DEFAULT_SERDE_PROPERTIES;
    }

    @Override
    protected Map<String, String> getDefaultTableProperties() {
        return Maps.newHashMap();
    }
}
