package com.daltetra.dip.shaker.processors.numbers;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Puts numbers into bins, each named after its bounds "lower:upper" (lower included, upper
 * excluded). In WIDTH mode the bins have the same width, start from min (or 0), and values below
 * min or from max on go to "< min" and ">= max". In CUSTOM mode the bins are the given intervals, a
 * missing bound being infinite, and a value in none of them gets no bin.
 */
public class BinnerAlgorithm {

    public enum Mode {
        WIDTH,
        CUSTOM
    }

    public static class Interval implements Serializable {
        private static final long serialVersionUID = 1L;
        public Double inf;
        public Double sup;
        public String name;
    }

    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;
        public Mode mode = Mode.WIDTH;
        public double width = 1;
        public boolean useMin;
        public double min;
        public boolean useMax;
        public double max;
        public List<Interval> bins = new ArrayList<>();
        /** Whether bin names use the decimal separator of the server's locale instead of a dot */
        public boolean useDecimalSeparatorFromLocale;
    }

    private final Parameter params;
    private final DecimalFormat format;

    public BinnerAlgorithm(Parameter params) {
        this.params = params;
        DecimalFormatSymbols symbols = params.useDecimalSeparatorFromLocale ? DecimalFormatSymbols.getInstance() : DecimalFormatSymbols.getInstance(Locale.ROOT);
        this.format = new DecimalFormat("0.##########", symbols);
    }

    /** The name of the bin of the value, or null when it is not a number or falls in no bin */
    public String bin(String value) {
        double v;
        try {
            v = Double.parseDouble(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
        if (Double.isNaN(v)) {
            return null;
        }
        if (params.mode == Mode.CUSTOM) {
            for (Interval interval : params.bins) {
                if ((interval.inf == null || v >= interval.inf) && (interval.sup == null || v < interval.sup)) {
                    return interval.name != null && !interval.name.isEmpty() ? interval.name : bound(interval.inf) + ":" + bound(interval.sup);
                }
            }
            return null;
        }
        if (params.useMin && v < params.min) {
            return "< " + format.format(params.min);
        }
        if (params.useMax && v >= params.max) {
            return ">= " + format.format(params.max);
        }
        double offset = params.useMin ? params.min : 0;
        double lower = offset + Math.floor((v - offset) / params.width) * params.width;
        return format.format(lower) + ":" + format.format(lower + params.width);
    }

    private String bound(Double bound) {
        return bound == null ? "" : format.format(bound);
    }
}
