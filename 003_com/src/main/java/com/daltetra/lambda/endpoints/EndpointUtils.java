package com.daltetra.lambda.endpoints;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Helpers shared by the endpoint handlers.
 */
public class EndpointUtils {

    /**
     * Turns a cell read as a string back into the JSON-friendly value of its JDBC type: Long for
     * integer types, BigDecimal for exact decimals, Double for floating types, Boolean for
     * BIT/BOOLEAN, and the string itself for any other or unknown (null) type.
     */
    public static Object getSQLValue(String value, Integer sqlType) {
        if (value == null || sqlType == null) {
            return value;
        }
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return Long.valueOf(value.trim());
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(value.trim());
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.valueOf(value.trim());
            case Types.BIT:
            case Types.BOOLEAN:
                return "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
            default:
                return value;
        }
    }
}
