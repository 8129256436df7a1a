/*
 * Numeric binning settings. By default a new instance bins into 10 fixed bins, with a bin size of
 * 1.0, zeros for empty bins, no nice bounds and an empty list of custom bin values.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class NumericalAxisParams {
    public enum BinningMode {
        NONE,
        FIXED_NB,
        FIXED_SIZE,
        TREAT_AS_ALPHANUM,
        CUSTOM
    }

    public enum EmptyBinsMode {
        ZEROS,
        DASHED,
        AVERAGE;
    }

    public BinningMode mode = BinningMode.FIXED_NB;
    public EmptyBinsMode emptyBinsMode = EmptyBinsMode.ZEROS;
    public double binSize = 1.0;
    public boolean niceBounds = false;
    public List<Double> customBinValues = new ArrayList<>();
    /**
     * Gson reads and writes nbBins through JSON.StringToIntegerAdapter, not its default int
     * handling.
     */
    @JsonAdapter(JSON.StringToIntegerAdapter.class)
    public int nbBins = 10;
}
