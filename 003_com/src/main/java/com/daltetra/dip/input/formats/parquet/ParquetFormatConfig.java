package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.input.formats.CompressibleFormatParams;

import java.io.Serializable;

/**
 * Settings of the Parquet format. Field names are those of the format's parameters (see
 * ParquetFormatMeta).
 */
public class ParquetFormatConfig extends CompressibleFormatParams implements Serializable {
    private static final long serialVersionUID = -1L;

    public enum CompressionMethod {
        UNCOMPRESSED,
        SNAPPY,
        GZIP,
        LZO,
        ZSTD
    }

    /** How complex types are laid out in the files, after the tool that wrote them. */
    public enum Flavor {
        HIVE,
        PIG,
        SPARK
    }

    /** How timestamps and dates stored as numbers are read: as the numbers, or as dates. */
    public enum ReadTemporalMode {
        AS_IS,
        AS_TEMPORAL
    }

    public CompressionMethod parquetCompressionMethod = CompressionMethod.SNAPPY;
    public Flavor parquetFlavor = Flavor.HIVE;
    public boolean representsNullFields = false;
    public int parquetBlockSizeMB = 64;
    public boolean parquetLowerCaseIdentifiers = false;
    public ReadTemporalMode readTemporalMode = ReadTemporalMode.AS_IS;
}
