package com.daltetra.dip.pivot.frontend.color;

/**
 * The ten colors of the D3 "category10" scheme, the default palette of charts.
 */
public class D3Palette extends DiscreteHTMLPalette {
    public D3Palette() {
        super("#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b", "#e377c2", "#7f7f7f", "#bcbd22", "#17becf");
    }
}
