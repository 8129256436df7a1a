/*
 * Mutable holder for a grid search run. It keeps the metric, grid size, thread, split and timeout
 * settings, plus a list of per-point scores, and has no logic of its own.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.utils.GsonNanToNullTypeAdaptorFactory;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridsearchData {

	public long startedAt;
	public String metric;
	public int gridSize;
    public int nThreads;
    public int nSplits;
    public int timeout;
    public boolean isFinalizing;

	/**
	 * Starts empty rather than null, so points can be appended without a null check.
	 */
	public List<GridsearchFoldScore> gridPoints = new ArrayList<>();

	public static class GridsearchFoldScore {
	    public long time;
	    public long finishedAt;
	    public int index;
	    public Map<String, String> parameters;
	    /**
	     * A boxed Double, so the score can be null. Gson reads and writes it through the named
	     * adapter factory instead of its default number handling.
	     */
	    @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
	    public Double score;
	}
}
