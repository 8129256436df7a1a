package com.daltetra.dip.shaker.model;

/**
 * One chart whose sample metadata is asked for: the chart's data spec and, when the chart uses a
 * stored sample, that sample's id.
 */
public class ChartSampleMetadataRequest {
    public ChartsOnDatasetDataSpec dataSpec;
    public String sampleId;
}
