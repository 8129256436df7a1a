/*
 * Holds reusable documentation text, written as bulleted lines, that describes the ways a
 * processor can select columns.
 */
package com.daltetra.dip.shaker.processors;

public class DocSnippets {
	public static final String COLUMNS_WITH_NO_PATTERN =
			"* A single colum\n"
		+	"* An explicit list of columns\n";

	public static final String COLUMNS_SELECTION_LIST =
			"* A single colum\n"
		+	"* An explicit list of columns\n"
		+ 	"* All columns matching a given pattern\n"
		+	"* All columns\n";

	/**
	 * Embeds COLUMNS_SELECTION_LIST followed by a blank line, so any edit to that list also
	 * changes this text.
	 */
	public static final String FLAG_FILTER_COLUMN_SELECTION = "This processor can check its matching condition on multiple columns:\n\n"
			+ 	COLUMNS_SELECTION_LIST
			+ 	"\n"
			+ 	"You can select whether the row will be considered as matching if:\n\n"
			+ 	"* All columns are matching\n"
			+ 	"* Or, at least one column is matching\n";

}
