package com.daltetra.dip.externalinfras.azureml.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the Azure Monitor metrics batch query: one entry of values per queried resource, each
 * holding the metrics asked for, each metric a list of time series of data points.
 */
public class AzureMonitor {

    public static class MetricResultsResponse {
        public List<Values> values = new ArrayList<>();
    }

    public static class Values {
        public String starttime;
        public String endtime;
        public String interval;
        public String namespace;
        public String resourceregion;
        public String resourceid;
        public List<Metric> value = new ArrayList<>();
    }

    public static class LocalizableString {
        public String value;
        public String localizedValue;
    }

    public static class Metric {
        public String id;
        public String type;
        public LocalizableString name;
        public String displayDescription;
        public String errorCode;
        public String unit;
        public List<TimeSeriesElement> timeseries = new ArrayList<>();
    }

    public static class MetadataValue {
        public LocalizableString name;
        public String value;
    }

    public static class TimeSeriesElement {
        public List<MetadataValue> metadatavalues = new ArrayList<>();
        public List<MetricValue> data = new ArrayList<>();
    }

    public static class MetricValue {
        public String timeStamp;
        public double average;
    }
}
