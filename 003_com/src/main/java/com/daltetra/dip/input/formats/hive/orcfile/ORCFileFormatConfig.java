/*
 * Holds the settings for reading Hive ORC files and supplies the ORC serde class, its default
 * properties and table properties to the Hive base config. The compression choice becomes the
 * orc.compress table property, and the temporal mode is read when a schema is built from a file.
 */
package com.daltetra.dip.input.formats.hive.orcfile;

import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ORCFileFormatConfig extends HiveFileFormatConfig {
	public enum ReadTemporalMode {
		AS_STRING,
		AS_TEMPORAL
	}
	
	public static final String DEFAULT_SERDE_CLASS = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
	protected static final SortedMap<String, String> DEFAULT_SERDE_PROPERTIES = new TreeMap<>();

	public static enum CompressionMethod {
		NONE,
		ZLIB,
		SNAPPY
	};
	
	public CompressionMethod compressionMethod = CompressionMethod.SNAPPY;
	public ReadTemporalMode readTemporalMode = ReadTemporalMode.AS_TEMPORAL;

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
        Map<String, String> tblProps = Maps.newHashMap();
        // A null method adds no orc.compress entry, while the default SNAPPY yields
        // orc.compress=SNAPPY.
        if (compressionMethod != null) {
        	tblProps.put("orc.compress", compressionMethod.name());
        }
        return tblProps;
    }
}
