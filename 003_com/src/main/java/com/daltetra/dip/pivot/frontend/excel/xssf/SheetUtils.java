/*
 * Static helpers for POI XSSF sheets: they read numeric cells, write strings, numbers, dates and
 * formulas, auto-size columns and merge regions with borders. Every write goes through
 * getOrCreateCell, which creates the row and cell on demand, so callers can write to any
 * coordinate without preparing the sheet.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.FormulaEvaluator;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.RegionUtil;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFRow;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;

public class SheetUtils {
	
	public static final String DATA_SHEET_NAME = "Data";
	public static final String CHART_SHEET_NAME = "Chart";
	
	/**
	 * Returns null instead of throwing when the row is absent, the cell is missing or blank, or
	 * its type is not NUMERIC; a formula cell has type FORMULA, so it yields null even when its
	 * result is a number.
	 */
	public static Double readNumCell(XSSFSheet sheet, int row, int col) {
		XSSFRow r = sheet.getRow(row);
		if (r != null) {
			XSSFCell c = r.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
			if (c != null && c.getCellType() == CellType.NUMERIC) {
				return c.getNumericCellValue();
			}
		}
		return null;
	}
	
	public static void autoFitColumns(XSSFSheet sheet) {
		// getLastCellNum is one past the last cell index, or -1 for an empty row, so the maximum,
		// floored at 0, is the column count; rows ending at indexes 2 and 5 give 6, sizing columns
		// 0 to 5, with merged cells counted.
		int nbCols = 0;
		for (Row row : sheet) {
			nbCols = Math.max(row.getLastCellNum(), nbCols);
		}
		for (int i = 0; i < nbCols; i++) {
			sheet.autoSizeColumn(i, true);
		}
	}
	
	public static XSSFCell writeCell(XSSFSheet sheet, int rowIndex, int columnIndex, String val) {
		XSSFCell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
		cell.setCellType(CellType.STRING);
		cell.setCellValue(val);
		return cell;
	}

	public static XSSFCell getOrCreateCell(XSSFSheet sheet, int rowIndex, int columnIndex) {
		XSSFRow row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		return row.getCell(columnIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
	}
	
	public static XSSFCell writeFormula(XSSFSheet sheet, int rowIndex, int columnIndex, String val) {
		// Evaluating right after setting the formula stores a cached result in the cell, so
		// readers that do not recalculate still see a value.
		FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		XSSFCell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
		cell.setCellFormula(val);
		evaluator.evaluateFormulaCell(cell);
		return cell;
	}
	
	public static XSSFCell writeCell(XSSFSheet sheet, int rowIndex, int columnIndex, double val) {
		XSSFCell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
		cell.setCellType(CellType.NUMERIC);
		cell.setCellValue(val);
		return cell;
	}

	public static XSSFCell writeCell(XSSFSheet sheet, int rowIndex, int columnIndex, DateTime dateTime) {
		XSSFCell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
		// Null blanks the cell; otherwise the zone is dropped and the local date-time is converted
		// in the JVM default zone, keeping the wall-clock time. No date style is set here.
		if (dateTime != null) {
			cell.setCellValue(dateTime.toLocalDateTime().toDate());
		} else {
			cell.setBlank();
		}
		return cell;
	}
	
	public static void addMergedRegion(XSSFSheet sheet, CellRangeAddress rangeAddress) {
		XSSFCell firstCell = getOrCreateCell(sheet, rangeAddress.getFirstRow(), rangeAddress.getFirstColumn());
		// The style is read before merging so its borders can be drawn around the outer edge of
		// the whole region, not just the first cell.
		XSSFCellStyle style = firstCell.getCellStyle();
		sheet.addMergedRegion(rangeAddress);
		if (style != null) {
			// add border
			RegionUtil.setBorderTop(style.getBorderTop(), rangeAddress, sheet);
			RegionUtil.setBorderBottom(style.getBorderBottom(), rangeAddress, sheet);
			RegionUtil.setBorderLeft(style.getBorderLeft(), rangeAddress, sheet);
			RegionUtil.setBorderRight(style.getBorderRight(), rangeAddress, sheet);
		}
	}
}
