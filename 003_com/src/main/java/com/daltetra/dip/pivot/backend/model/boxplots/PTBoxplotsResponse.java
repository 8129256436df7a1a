/*
 * Boxplots response holding one tensor of Boxplot cells per aggregation, one label list per axis,
 * the counts, one global Boxplot and the axis definitions. The aggregations list starts empty and
 * every other field starts null.
 */
package com.daltetra.dip.pivot.backend.model.boxplots;

import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

import java.util.ArrayList;
import java.util.List;

public class PTBoxplotsResponse extends PivotTableResponse {
    public List<GenericDataTensor<Boxplot>> aggregations = new ArrayList<>();
    public List<AxisElt>[] axisLabels;
    public LongDataTensor counts;
    public Boxplot global;
    public List<AxisDef> axisDefs;

    /**
     * Summary values for one cell or for the global figure; nbVAlid and nbNAN are ints and every
     * other field is a double.
     */
    public static class Boxplot {
        public double min;
        public double max;
        public double mean;
        public double median;
        public double pc25;
        public double pc75;
        public int nbVAlid;
        public int nbNAN;
        public double stddev;
        public double lowWhisker;
        public double highWhisker;
    }
}
