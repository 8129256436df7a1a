/*
 * Holds a tile's border options and background opacity as a mutable bean; a new instance has null
 * border options and opacity 0 until the setters run.
 */
package com.daltetra.dip.theming.model;

import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class TileFormatting {
    private Tile.BorderOptions borderOptions;
    private float backgroundOpacity;

    public TileFormatting() {}

    public void setBorderOptions(Tile.BorderOptions borderOptions) {
        this.borderOptions = borderOptions;
    }

    public Tile.BorderOptions getBorderOptions() {
        return borderOptions;
    }

    public void setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public float getBackgroundOpacity() {
        return backgroundOpacity;
    }

}
