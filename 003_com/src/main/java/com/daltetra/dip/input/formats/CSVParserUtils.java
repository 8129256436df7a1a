/*
 * Guards CSV parsing against overly long rows by raising a coded error once a row's character
 * count passes a configured limit.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.exceptions.CodedIOException;

public class CSVParserUtils {

    /**
     * A null or non-positive limit turns the check off, and a row may equal the limit: with a
     * limit of 100, a count of 100 passes and 101 throws.
     */
    public static void checkRowLength(int currentRowChars, Integer maxRowChars, int lineNumber) throws CodedIOException {
        if (maxRowChars != null && maxRowChars > 0 && currentRowChars > maxRowChars) {
            throw new CodedIOException(
                    DatasetCodes.ERR_DATASET_CSV_ROW_TOO_LARGE,
                    String.format("Row %d has reached a length of %d which exceeds the limit %d, parsing params may be wrong", lineNumber, currentRowChars, maxRowChars)
                );
        }
    }

}
