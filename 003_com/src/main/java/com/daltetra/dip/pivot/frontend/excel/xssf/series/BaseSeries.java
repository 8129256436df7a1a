/*
 * Holds the styling shared by every chart series: a required title, a fixed id, a color, a
 * smoothing flag and a marker style. Subclasses add the data sources, and chart classes such as
 * ScatterChart read these values when writing XML.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.google.common.base.Preconditions;

import org.openxmlformats.schemas.drawingml.x2006.chart.STMarkerStyle;

public class BaseSeries {
    private final ChartTextSource title;
    private final int id;
    /**
     * Defaults to black until setColor is called.
     */
    private Color color = Color.fromHTML("#000000");
    private boolean smoothed;
    /**
     * Defaults to NONE, which makes ScatterChart draw no markers.
     */
    private STMarkerStyle.Enum marker = STMarkerStyle.NONE;

    /**
     * The title must not be null; the id is not checked.
     */
    protected BaseSeries(final int id, final ChartTextSource title) {
        this.title = Preconditions.checkNotNull(title);
        this.id = id;
    }

    public STMarkerStyle.Enum getMarker() {
        return marker;
    }

    public void setMarker(final STMarkerStyle.Enum marker) {
        this.marker = marker;
    }

    /**
     * Picks a marker by position so series can cycle through distinct shapes.
     */
    public void setMarker(final int idx) {
        this.marker = getMarkerFromIdx(idx);
    }

    private static STMarkerStyle.Enum getMarkerFromIdx(final int idx) {

        STMarkerStyle.Enum[] vals  = new STMarkerStyle.Enum[]{
                STMarkerStyle.TRIANGLE, STMarkerStyle.X, STMarkerStyle.DIAMOND, STMarkerStyle.STAR, STMarkerStyle.CIRCLE, STMarkerStyle.PLUS, STMarkerStyle.DASH
        };

        // The index wraps over the 7 styles: 9 % 7 = 2 gives DIAMOND. A negative idx gives a
        // negative remainder and throws ArrayIndexOutOfBoundsException.
        return vals[idx % vals.length];

    }


    public int getId() {
        return id;
    }

    public ChartTextSource getTitle() {
        return title;
    }

    public boolean isSmoothed() {
        return smoothed;
    }

    public void setSmoothed(final boolean smoothed) {
        this.smoothed = smoothed;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Rejects null, so getColor never returns null.
     */
    public void setColor(final Color color) {
        this.color = Preconditions.checkNotNull(color);
    }


}
