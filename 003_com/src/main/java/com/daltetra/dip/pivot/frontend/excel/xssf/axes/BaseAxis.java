/*
 * Extends the POI chart axis with title and delete handling. Each subclass supplies the title XML
 * element through getCTTitle, which setTitle then rewrites in place.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.axes;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.utils.NotImplementedException;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.charts.XSSFChartAxis;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTStrRef;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTTitle;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTTx;

public abstract class BaseAxis extends XSSFChartAxis {

	protected BaseAxis(XSSFChart chart) {
		super(chart);
	}

	public void setTitle(ChartTextSource titleSource) {
		CTTitle ctTitle = getCTTitle();

		// Clears any earlier text and overlay first, so the title holds at most one of each after
		// the rewrite.
		if (ctTitle.isSetTx()) {
			ctTitle.unsetTx();
		}
		if (ctTitle.isSetOverlay()) {
			ctTitle.unsetOverlay();
		}
		// An overlay value of false keeps the title from being drawn over the plot area.
		ctTitle.addNewOverlay().setVal(false);

		if (titleSource.isReference()) {
			CTTx ctTx = ctTitle.addNewTx();
			CTStrRef ctStrRef = ctTx.addNewStrRef();
			ctStrRef.setF(titleSource.getFormulaString());
			ChartUtils.buildStrRef(ctStrRef, titleSource);
		} else {
			throw new NotImplementedException();
		}
	}

	protected abstract CTTitle getCTTitle();

	/**
	 * Sets the axis's delete flag, which in the chart XML marks the axis as hidden.
	 */
	public void setDelete(boolean val) {
		getDelete().setVal(val);
	}
}
