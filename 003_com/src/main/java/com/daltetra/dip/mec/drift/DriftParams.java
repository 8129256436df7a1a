/*
 * Holds the settings for a drift computation: how each column is handled, the bin count, whether
 * histograms are built, and the confidence level. equals and hashCode cover every field, so two
 * instances built separately with equal contents compare equal. This lets the result cache match a
 * new request against an earlier one.
 */
package com.daltetra.dip.mec.drift;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DriftParams {
    public enum ColumnHandling {
        NUMERICAL,
        CATEGORICAL,
        TEXT,
        IMAGE,
        AUTO
    }
    public static class PerColumnDriftParam {
        /**
         * handling starts at AUTO, and enabled starts false as a plain boolean field. Both take
         * part in equality, so changing either makes a different setting.
         */
        public ColumnHandling handling = ColumnHandling.AUTO;
        public boolean enabled;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PerColumnDriftParam that = (PerColumnDriftParam) o;
            return enabled == that.enabled &&
                   handling == that.handling;
        }

        @Override
        public int hashCode() {
            return Objects.hash(handling, enabled);
        }
    }

    Map<String, PerColumnDriftParam> columns = new HashMap<>();
    int nbBins = 10;
    boolean computeHistograms = true;
    double confidenceLevel = 0.95;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DriftParams that = (DriftParams) o;
        // Double.compare matches the boxed Double hash in hashCode, so equal and hashed forms
        // agree even for NaN.
        return nbBins == that.nbBins &&
                computeHistograms == that.computeHistograms &&
                Double.compare(that.confidenceLevel, confidenceLevel) == 0 &&
                Objects.equals(columns, that.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columns, nbBins, computeHistograms, confidenceLevel);
    }

    @Override
    public String toString() {
        // DriftService builds the label of its job payload target from this string.
        return "nbBins: " + nbBins + ", computeHistograms:" + computeHistograms + ", confidenceLevel:" + confidenceLevel + ", columns:" + columns.toString();
    }
}
