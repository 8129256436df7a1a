/*
 * Lists how p-values from several tests are adjusted, including no adjustment.
 */
package com.daltetra.dip.eda.compute.stats;

public enum PValueAdjustmentMethod {
    FDR_BH, BONFERRONI, NONE, HOLM_BONFERRONI
}
