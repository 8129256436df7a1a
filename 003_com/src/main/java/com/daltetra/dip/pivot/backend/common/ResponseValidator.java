/*
 * Checks a pivot result before display and throws a specific error when filtering removed every
 * record, the data is empty, or every axis is empty.
 */
package com.daltetra.dip.pivot.backend.common;

import com.daltetra.dip.PivotAllFilteredOutException;
import com.daltetra.dip.PivotCannotDisplayWithEmptyAxesException;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Arrays;

public class ResponseValidator {

    private ResponseValidator() {}

    public static void validateRecordsCount(long totalRecordsBeforeFiltering, long totalRecordsAfterFiltering) {
        // With no rows left, having rows before filtering means the filters removed them all.
        if (totalRecordsAfterFiltering == 0) {
            if (totalRecordsBeforeFiltering > 0) {
                throw new PivotAllFilteredOutException();
            } else {
                throw ErrorContext.iae("Unable to build: either the selected data sample or the dataset is empty.");
            }
        }
    }

    public static void validateNonEmptyAxes(LongDataTensor counts) {
        // The error is raised only when all axes are empty; a single non-empty axis is enough to
        // pass.
        if (Arrays.stream(counts.axisLengths).allMatch(axisLength -> axisLength == 0)) {
            throw new PivotCannotDisplayWithEmptyAxesException();
        }
    }
}
