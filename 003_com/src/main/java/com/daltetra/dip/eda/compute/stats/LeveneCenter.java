/*
 * Picks the center Levene's test measures spread from: median, mean or trimmed mean.
 */
package com.daltetra.dip.eda.compute.stats;

public enum LeveneCenter {
    MEDIAN,
    MEAN,
    TRIMMED_MEAN
}
