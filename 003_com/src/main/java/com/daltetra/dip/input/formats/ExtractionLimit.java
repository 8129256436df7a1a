/*
 * Holds the caps and options handed to an extractor: record and byte maxima that default to -1, an
 * ordering that starts disabled with no rule, and full sampling.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.input.DatasetOrdering;

public class ExtractionLimit {
    public ExtractionLimit(long maxRecords) {
        // Leaves the byte cap at -1.
        this(maxRecords, -1);
    }
    public ExtractionLimit(long maxRecords, long maxSize) {
        this.maxBytes = maxSize;
        this.maxRecords = maxRecords;
    }

    public long maxBytes = -1;
    public long maxRecords = -1;
    public DatasetOrdering ordering = new DatasetOrdering();
    public SamplingParam.SamplingMethod samplingMethod = SamplingParam.SamplingMethod.FULL;
    public double samplingRatio;
    public Long samplingSeed;
}
