/*
 * Gives the Hive format config its RCFile defaults: ColumnarSerDe as the serde class, the serde
 * properties defined for sequence files, and no table properties.
 */
package com.daltetra.dip.input.formats.hive.rcfile;

import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatConfig;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.SortedMap;

public class RCFileFormatConfig extends HiveFileFormatConfig {

    public static final String DEFAULT_SERDE_CLASS = "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe";

    @Override
    public String getDefaultSerdeClass() {
        return DEFAULT_SERDE_CLASS;
    }

    @Override
    public SortedMap<String, String> getDefaultSerdeProperties() {
        // Returns the map held by SequenceFileFormatConfig itself, not a copy.
        return SequenceFileFormatConfig.DEFAULT_SERDE_PROPERTIES;
    }

    @Override
    protected Map<String, String> getDefaultTableProperties() {
        // A new empty map on every call.
        return Maps.newHashMap();
    }
}
