/*
 * Bundles experiments, runs and models in three public lists that start empty, not null.
 */
package com.daltetra.dip.experimenttracking;

import java.util.ArrayList;
import java.util.List;

public class ExperimentTrackingExportData {
    public List<Experiment> experiments = new ArrayList<>();
    public List<Run> runs = new ArrayList<>();
    public List<Model> models = new ArrayList<>();
}
