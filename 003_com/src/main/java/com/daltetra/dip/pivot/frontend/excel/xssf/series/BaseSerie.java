/*
 * Holds the display settings of one chart series, with a fixed id and a non-null title set at
 * construction and mutable color, smoothing and marker style. Defaults are black, not smoothed and
 * no marker. Subclasses add the data sources.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.google.common.base.Preconditions;

import org.openxmlformats.schemas.drawingml.x2006.chart.STMarkerStyle;

public class BaseSerie {

	private final int id;

	private final ChartTextSource title;

	private Color color = Color.fromHTML("#000000");
	private boolean smoothed;
	private STMarkerStyle.Enum marker = STMarkerStyle.NONE;
	
	protected BaseSerie(int id, ChartTextSource title) {
		this.title = Preconditions.checkNotNull(title);
		this.id = id;
	}

	public STMarkerStyle.Enum getMarker() {
		return marker;
	}

	public void setMarker(STMarkerStyle.Enum marker) {
		this.marker = marker;
	}

	public void setMarker(int idx) {
		this.marker = getMarkerFromIdx(idx);
	}

	/**
	 * The idx must be non-negative, since a negative remainder throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static STMarkerStyle.Enum getMarkerFromIdx(int idx) {
		STMarkerStyle.Enum[] vals = {STMarkerStyle.TRIANGLE, STMarkerStyle.X, STMarkerStyle.DIAMOND, STMarkerStyle.STAR, STMarkerStyle.CIRCLE, STMarkerStyle.PLUS, STMarkerStyle.DASH};

		// Indexes cycle through the seven styles. For example, idx 8 gives 8 % 7 = 1, which is X.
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

	public void setSmoothed(boolean smoothed) {
		this.smoothed = smoothed;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Rejecting null here keeps getColor from ever returning null, since the default is also
	 * non-null.
	 */
	public void setColor(Color color) {
		this.color = Preconditions.checkNotNull(color);
	}
}
