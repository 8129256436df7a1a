/*
 * Range partitioning as a field name plus start, end and interval, all kept as strings.
 */
package com.daltetra.dip.sql.bigquery;

public class RangePartitioning {
    public String field;
    public Range range;

    static public class Range {
        public String start;
        public String end;
        public String interval;
    }
}
