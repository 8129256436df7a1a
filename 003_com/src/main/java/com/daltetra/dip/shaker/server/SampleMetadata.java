/*
 * Holds, in public mutable fields with no logic of their own, the settings a sample was drawn
 * with, its record counts, and its approximation and memory-limit flags.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.datasets.SamplingParam;

public class SampleMetadata {
    public SamplingParam.SamplingMethod samplingMethod;
    public long maxRecords;
    public double targetRatio;
    public boolean hasFilter;
    public int partitionCount;
    public boolean sampleIsWholeDataset;
    /**
     * Both record counts start at -1 rather than 0, so a count that was never filled in differs
     * from an empty one.
     */
    public long sampleRecordCount = -1;
    public long datasetRecordCount = -1;
    public boolean recordCountIsApproximate;
    public boolean recordCountIsObsolete;
    public boolean memoryLimitReached;
    public long memoryLimitInMB;
}
