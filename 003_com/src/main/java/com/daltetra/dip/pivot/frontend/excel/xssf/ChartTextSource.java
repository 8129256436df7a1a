/*
 * Supplies chart text either as a literal string or as a formula reference.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf;

public interface ChartTextSource {

	public boolean isReference();

	public String getTextString();

	public String getFormulaString();

	public void renameSheet(String sheetName, String newName);
}
