/*
 * Reads scatter chart record limits from app parameters at construction, defaulting to 5,000,000
 * maximum and 1,000,000 default.
 */
package com.daltetra.dip.charts;

import com.daltetra.dip.DKUApp;

public class ScatterSettings {
    public double maxNbOfRecords = DKUApp.getParams().getDoubleParam("dku.charts.scatter.maxNbOfRecords", 5_000_000);
    public double defaultNbOfRecords = DKUApp.getParams().getDoubleParam("dku.charts.scatter.defaultNbOfRecords", 1_000_000);
}
