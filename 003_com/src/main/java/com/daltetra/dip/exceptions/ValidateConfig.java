/*
 * Validates dataset configuration values, throwing a CodedRuntimeException with the invalid-config
 * dataset code whenever a check fails.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.datasets.DatasetCodes;

import org.apache.commons.lang.StringUtils;

public class ValidateConfig {
    public static void isNotBlank(String arg, String details) {
        // Null, empty and whitespace-only strings such as "  " all count as blank and are
        // rejected.
        if (StringUtils.isBlank(arg)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Should not be blank: " + details);
        }
    }

    public static void isTrue(boolean arg, String message) {
        if (!arg) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, message);
        }

    }

    /**
     * Mirror of isTrue: passing true throws, so callers can state a forbidden condition directly.
     */
    public static void isFalse(boolean arg, String message) {
        if (arg) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, message);
        }

    }

}
