/*
 * Holds summaries of numerical and categorical features, both overall and per cluster, stored in
 * parallel lists indexed by feature, category level and cluster position. normalized repairs null,
 * NaN or infinite entries in place and returns the same instance. Overall values fall back to
 * fixed defaults, and cluster values fall back to the overall value that has just been repaired.
 */
package com.daltetra.dip.analysis.model.clustering;

import java.util.List;

public class HeatMap {
    public List<String> num_names;
    public List<Double> num_averages;
    public List<Double> num_std_devs;
    /**
     * Indexed as [cluster][feature], matching the positions of cluster_labels and num_names.
     */
    public List<List<Double>> cluster_num_averages;
    public List<List<Double>> cluster_num_std_devs;

    public List<String> cat_names;
    public List<List<String>> levels;
    public List<List<Double>> proportions;
    /**
     * Indexed as [cluster][feature][level], where level positions follow levels and proportions.
     */
    public List<List<List<Double>>> cluster_proportions;

    public List<String> cluster_labels;
    public List<Long> cluster_sizes;
    public long total_size;

    private static boolean antiNumericalHack(Double f) {
        return f == null || f.isNaN() || f.isInfinite();
    }

    public HeatMap normalized() {
        // The feature count comes from num_averages and the cluster count from cluster_labels, so
        // every parallel list must be at least that long.
        for (int fi = 0; fi < this.num_averages.size(); fi++) {
            if (antiNumericalHack(this.num_averages.get(fi))) {
                this.num_averages.set(fi, 0.0);
            }
            if (antiNumericalHack(this.num_std_devs.get(fi))) {
                this.num_std_devs.set(fi, 1.0);
            }
            // Runs after the overall values are fixed, so a NaN cluster average that sits beside a
            // NaN overall average becomes 0.0, not NaN.
            for (int ci = 0; ci < this.cluster_labels.size(); ci++) {
                if (antiNumericalHack(this.cluster_num_averages.get(ci).get(fi))) {
                    this.cluster_num_averages.get(ci).set(fi, this.num_averages.get(fi));
                }
                if (antiNumericalHack(this.cluster_num_std_devs.get(ci).get(fi))) {
                    this.cluster_num_std_devs.get(ci).set(fi, this.num_std_devs.get(fi));
                }
            }
        }

        for (int fi = 0; fi < this.cat_names.size(); fi++) {
            for (int li = 0; li < this.proportions.get(fi).size(); li++) {
                // Nan can happen
                if (antiNumericalHack(this.proportions.get(fi).get(li))) {
                    // A broken overall proportion becomes 0.0, and any broken cluster proportion
                    // at the same position then copies that 0.0.
                    this.proportions.get(fi).set(li, 0.0);
                }
                for (int ci = 0; ci < this.cluster_labels.size(); ci++) {
                    // Nan can happen
                    if (antiNumericalHack(this.cluster_proportions.get(ci).get(fi).get(li))) {
                        this.cluster_proportions.get(ci).get(fi).set(li, this.proportions.get(fi).get(li));
                    }
                }
            }
        }
        return this;
    }

}
