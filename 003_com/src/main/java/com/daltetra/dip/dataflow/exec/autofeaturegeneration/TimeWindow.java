package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

/**
 * A time window of a related dataset: only its rows dated from "from" units to "to" units before
 * the cutoff time are aggregated (0 <= to < from). The unit name is also the date difference unit
 * of the generated join condition.
 */
public class TimeWindow {

    public enum WindowUnit {
        YEAR("y"),
        MONTH("M"),
        WEEK("w"),
        DAY("d"),
        HOUR("h"),
        MINUTE("m"),
        SECOND("s");

        public final String abbreviation;

        WindowUnit(String abbreviation) {
            this.abbreviation = abbreviation;
        }
    }

    public int from;
    public int to;
    public WindowUnit windowUnit = WindowUnit.DAY;

    /**
     * The part of the generated feature names that tells the window, after the dataset label: for
     * example from 30, to 0 in days gives "_30_TO_0_DAYS", so "ORDERS_30_TO_0_DAYS_amount".
     */
    public String getSuffix() {
        return String.format("_%d_TO_%d_%sS", from, to, windowUnit.name());
    }
}
