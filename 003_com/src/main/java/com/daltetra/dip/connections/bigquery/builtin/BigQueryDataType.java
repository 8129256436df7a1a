/*
 * Maps BigQuery type names to JDBC type codes, each with a fixed precision, scale and display
 * size. The String form of fromType first tries exact names, accepting both standard and legacy
 * spellings such as INT64 and INTEGER. It then falls back on prefixes of parameterized forms such
 * as STRUCT<...> or NUMERIC(p, s). Any other name raises SQLFeatureNotSupportedException. The
 * LegacySQLTypeName overload goes through the type's name.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.LegacySQLTypeName;

import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

public enum BigQueryDataType {
    STRING(Types.VARCHAR, 65535, 0, 65535),

    BYTES(Types.VARBINARY, 65535, 0, 131070),

    INTEGER(Types.BIGINT, 19, 0, 20),
    FLOAT(Types.DOUBLE, 15, 0, 24),

    /**
     * NUMERIC and BIGNUMERIC share Types.NUMERIC, so callers can tell them apart only by precision
     * and decimalDigits (38/9 against 76/38).
     */
    NUMERIC(Types.NUMERIC, 38, 9, 45),
    BIGNUMERIC(Types.NUMERIC, 76, 38, 84),

    BOOLEAN(Types.BOOLEAN, 1, 0, 1),

    TIMESTAMP(Types.TIMESTAMP, 26, 6, 26),
    DATE(Types.DATE, 10, 0, 10),
    TIME(Types.TIME, 15, 6, 15),
    DATETIME(Types.TIMESTAMP, 26, 6, 26),

    GEOGRAPHY(Types.OTHER, 65535, 0, 65535),
    JSON(Types.OTHER, 65535, 0, 65535),
    INTERVAL(Types.OTHER, 65535, 0, 65535),

    RECORD(Types.STRUCT, 65535, 0, 65535),
    ARRAY(Types.ARRAY, 65535, 0, 65535);

    public static BigQueryDataType fromType(String type) throws SQLFeatureNotSupportedException {
        // A null type makes this String switch throw NullPointerException before any case is
        // tried.
        switch (type) {
            case "STRING":
                return STRING;

            case "INT64":
            case "INTEGER":
                return INTEGER;
            case "FLOAT64":
            case "FLOAT":
                return FLOAT;

            case "BOOL":
            case "BOOLEAN":
                return BOOLEAN;

            case "BYTES":
                return BYTES;

            case "NUMERIC":
                return NUMERIC;
            case "BIGNUMERIC":
                return BIGNUMERIC;

            case "TIMESTAMP":
                return TIMESTAMP;
            case "DATE":
                return DATE;
            case "TIME":
                return TIME;
            case "GEOGRAPHY":
                return GEOGRAPHY;
            case "DATETIME":
                return DATETIME;

            case "JSON":
                return JSON;

            case "INTERVAL":
                return INTERVAL;

            case "STRUCT":
            case "RECORD":
                return RECORD;
            case "ARRAY":
                return ARRAY;
        }

        // Parameterized forms are checked only after the exact switch fails. For example,
        // "NUMERIC(10, 2)" misses every case and matches here, yielding NUMERIC with its fixed
        // 38/9 rather than the declared 10/2. "BIGNUMERIC(10)" does not start with "NUMERIC(", so
        // that test cannot catch it.
        if (type.startsWith("STRUCT<")) {
            return RECORD;
        }
        if (type.startsWith("ARRAY<")) {
            return ARRAY;
        }
        if (type.startsWith("STRING(")) {
            return STRING;
        }
        if (type.startsWith("NUMERIC(")) {
            return NUMERIC;
        }
        if (type.startsWith("BIGNUMERIC(")) {
            return BIGNUMERIC;
        }
        if (type.startsWith("BYTES(")) {
            return BYTES;
        }
        throw new SQLFeatureNotSupportedException("Unsupported type: " + type);
    }

    public static BigQueryDataType fromType(LegacySQLTypeName type) throws SQLFeatureNotSupportedException {
        return fromType(type.name());
    }

    /**
     * These per-constant values are reported as column metadata, such as DATA_TYPE, COLUMN_SIZE
     * and DECIMAL_DIGITS, for every column of that type, whatever its declared length.
     */
    public final int sqlType;
    public final int precision;
    public final int decimalDigits;
    public final int displaySize;

    BigQueryDataType(int sqlType, int precision, int decimalDigits, int displaySize) {
        this.sqlType = sqlType;
        this.precision = precision;
        this.decimalDigits = decimalDigits;
        this.displaySize = displaySize;
    }
}
