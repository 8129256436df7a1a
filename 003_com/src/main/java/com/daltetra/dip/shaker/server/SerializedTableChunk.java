/*
 * Builds one rectangular window of a filtered in-memory table for display: cell text, a status
 * code per cell, optional color bins, original row indices and highlight ranges. A caller
 * constructs it with the window bounds and then calls fill. fill resets the coloring maps, picks
 * the columns in range and compiles rule expressions for the active coloring scheme. It then walks
 * the rows that pass the filter and hands each row in the window to fillRow. fillRow writes into
 * flat row-major arrays, reading the maps fill prepared.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.memimpl.HighlightedMemRow;
import com.daltetra.dip.datalayer.memimpl.HighlightedMemTable;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.datasets.ColoringDefinition.ColoringGroup;
import com.daltetra.dip.datasets.ColoringDefinition.ColoringGroupScope;
import com.daltetra.dip.datasets.ColoringDefinition.ColumnRules;
import com.daltetra.dip.datasets.ColoringDefinition.TableColoringScheme;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.DisplayedColumn;
import com.daltetra.dip.shaker.model.SerializedShakerScript.DisplayedColumnsMode;
import com.daltetra.dip.shaker.model.SerializedShakerScript.DisplayedColumnsSelection;
import com.daltetra.dip.shaker.model.SerializedShakerScript.TableColoring;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class SerializedTableChunk {
	/**
	 * Window bounds. firstRow and nbRows count kept rows (rows passing the filter), not raw table
	 * rows; firstCol and nbCols index the displayed columns.
	 */
	public int firstRow, nbRows, firstCol, nbCols;
	public int totalRows;
	public int totalKeptRows;
	public WarningsContext.SerializedWarnings warnings;
	public int[] origRowIdx;
	/**
	 * Flat row-major array of nbRows*nbCols cell codes, such as "VU", "VR", a palette name, "" or
	 * validity plus change letters, optionally prefixed by "NV ".
	 */
	public String[] status;
	public String[] content;
	/**
	 * Maps a cell index to that cell's highlight ranges; stays null until fill meets a highlighted
	 * row in a highlighted table.
	 */
	public @Nullable Map<Integer, List<int[]>> highlightedIndices;

	/**
	 * Same layout as status; allocated by fill for every scheme except MEANING_AND_STATUS and
	 * FILL_ONLY. Rule-based schemes use -1 for "no rule matched".
	 */
	public float[] colorBin;

	/**
	 * Columns shown by this chunk; position i here is column offset i inside each row's block of
	 * cells.
	 */
	private transient List<MemColumn> columnsInRange = new ArrayList<>();
	/**
	 * Offset added to each table row index written into origRowIdx.
	 */
	private final transient int firstOrigRow;

	private final transient TableColoringService coloringService;

	/**
	 * Rebuilt on every fill and read by fillRow; transient keeps these helpers out of Java
	 * serialization.
	 */
	private transient Map<String, ColoringGroup> columnNameToColoringGroups = new HashMap<>();
	private transient Map<String, List<Expression>> columnNameToExpressions = new HashMap<>();
	private transient Map<ColoringGroup, List<Expression>> coloringGroupToExpressions = new HashMap<>();

	public SerializedTableChunk(int firstRow, int nbRows, int firstCol, int nbCols) {
		this(firstRow, nbRows, firstCol, nbCols, 0);
	}

	/**
	 * Arrays are sized for the full window, so if fewer rows pass the filter, the trailing entries
	 * keep their defaults. The coloring service is fetched from the Spring context, so
	 * construction needs that context.
	 */
	public SerializedTableChunk(int firstRow, int nbRows, int firstCol, int nbCols, int firstOrigRow) {
		this.firstRow = firstRow;
		this.nbRows = nbRows;
		this.firstCol = firstCol;
		this.nbCols = nbCols;
		this.origRowIdx = new int[nbRows];
		this.status = new String[nbRows * nbCols];
		this.content = new String[nbRows * nbCols];
		this.coloringService = SpringUtils.getBean(TableColoringService.class);
		this.firstOrigRow = firstOrigRow;
	}

	/**
	 * Shortcut that leaves flagNumericValues at its default of true.
	 */
	public void fill(MemTable table, boolean[] filters, TableColoring coloring, DisplayedColumnsSelection columnsSelection) {
		fill(table, filters, new DisplayOptions().withTableColoring(coloring).withColumnsSelection(columnsSelection));
	}

	/**
	 * Fluent holder of display settings; each with-method mutates this instance and returns it.
	 */
	public static class DisplayOptions {
		public TableColoring tableColoring = new TableColoring();
		public DisplayedColumnsSelection columnsSelection = new DisplayedColumnsSelection();
		public boolean flagNumericValues = true;

		public DisplayOptions withTableColoring(TableColoring tableColoring) {
			this.tableColoring = tableColoring;
			return this;
		}

		public DisplayOptions withColumnsSelection(DisplayedColumnsSelection columnsSelection) {
			this.columnsSelection = columnsSelection;
			return this;
		}

		public DisplayOptions withFlagNumericValues(boolean flagNumericValues) {
			this.flagNumericValues = flagNumericValues;
			return this;
		}

		public static DisplayOptions fromShakerScript(SerializedShakerScript sss) {
			return new DisplayOptions()
					.withTableColoring(sss.coloring)
					.withColumnsSelection(sss.columnsSelection)
					.withFlagNumericValues(sss.flagNumericValues);
		}
	}

	/**
	 * Steps run in a set order: reset the maps, allocate colorBin, fix columnsInRange, compile
	 * expressions for those columns, then fill rows. fillRow depends on all of these being done
	 * first.
	 */
	public void fill(MemTable table, boolean[] filters, DisplayOptions displayOptions) {
		int filledRows = 0, validRows = 0;

		// Fresh maps keep expressions from an earlier fill with other settings from leaking into
		// this one.
		columnNameToColoringGroups = new HashMap<>();
		columnNameToExpressions = new HashMap<>();
		coloringGroupToExpressions = new HashMap<>();

		TableColoring coloring = displayOptions.tableColoring;

		// Color bins are only allocated when not in meaning/status or fill-only coloring mode
		if(coloring.scheme != TableColoringScheme.MEANING_AND_STATUS
				&& coloring.scheme != TableColoringScheme.FILL_ONLY) {
			this.colorBin = new float[nbRows*nbCols];
		}

		columnsInRange = computeColumnsInRange(table, displayOptions.columnsSelection);

		// Only rules for columns visible in this chunk are compiled.
		if(coloring.scheme == TableColoringScheme.INDIVIDUAL_COLUMNS_RULES) {
			final Set<String> columnNamesInRange = columnsInRange.stream().map(MemColumn::getName).collect(Collectors.toSet());
			for(final ColumnRules columnRules: coloring.individualColumnsRules) {
				if(columnNamesInRange.contains(columnRules.column)) {
					columnNameToExpressions.put(columnRules.column, TableColoringService.buildExpressions(columnRules.rulesDesc, table));
				}
			}
		} else if(coloring.scheme == TableColoringScheme.SINGLE_COLUMN_RULES) {
			// Only the first rules entry naming the single column is used; later entries for the
			// same column are ignored.
			if (coloring.singleColumn != null) {
				coloring.individualColumnsRules.stream()
						.filter(r -> coloring.singleColumn.equals(r.column))
						.findFirst()
						.ifPresent(columnRules ->
								columnNameToExpressions.put(columnRules.column, TableColoringService.buildExpressions(columnRules.rulesDesc, table))
						);
			}
		} else if (coloring.scheme == TableColoringScheme.COLORING_GROUPS) {
			// Every column in range gets an entry, possibly null when no group applies, so fillRow
			// can read the group directly.
			for (MemColumn column : columnsInRange) {
				ColoringGroup coloringGroup = ColoringDefinition.findAppliedColoringGroup(coloring.coloringGroups, column.getName());
				columnNameToColoringGroups.put(column.getName(), coloringGroup);

				if (coloringGroup != null && coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.RULES) {
					if (coloringGroup.scope == ColoringDefinition.ColoringGroupScope.COLUMNS) {
						List<FilterDesc> basedOnColumnFilterDescs = coloringGroup.rulesGroup.getBasedOnColumnFilterDescs(column.getName());
						columnNameToExpressions.put(column.getName(), TableColoringService.buildExpressions(basedOnColumnFilterDescs, table));
					} else if (coloringGroup.isBasedOnAnotherColumn(column.getName()) && table.hasNonDeletedColumn(coloringGroup.basedOnColumnName) && coloringGroupToExpressions.get(coloringGroup) == null) {
						List<FilterDesc> basedOnColumnFilterDescs = coloringGroup.rulesGroup.getBasedOnColumnFilterDescs(coloringGroup.basedOnColumnName);
						coloringGroupToExpressions.put(coloringGroup, TableColoringService.buildExpressions(basedOnColumnFilterDescs, table));
					}
				}
			}
		}

		// Example: filters keep even rows, firstRow=10, nbRows=5. Kept rows 0 to 9 only advance
		// validRows; table rows 20, 22, 24, 26 and 28 fill target rows 0 to 4, then the loop
		// stops. A null filters array keeps every row.
		for(int i = 0; i < table.rows.size(); i++) {
			if(filters == null || filters[i]) {
				if(validRows >= firstRow) {
					fillRow(filledRows, i, table, table.rows.get(i), displayOptions);
					filledRows++;

					if(filledRows == nbRows) {
						break;
					}
				}
				validRows++;
			}
		}

		// Totals cover the whole table, not just the window.
		this.totalRows = table.rows.size();
		this.totalKeptRows = filters==null ? totalRows : FilteringExecutor.countTrue(filters);
	}

	/**
	 * Resolves the displayed columns for this window.
	 */
	private List<MemColumn> computeColumnsInRange(MemTable table, DisplayedColumnsSelection columnsSelection) {
		List<MemColumn> result = new ArrayList<>();

		List<DisplayedColumn> displayedColumns = new ArrayList<>(); 
		
		// With no explicit list and mode ALL, the window is a subList view of the table's own
		// column list. With no list and any other mode, the result is empty.
		if (columnsSelection.list == null) {
			if (columnsSelection.mode == DisplayedColumnsMode.ALL) {
				int lastIndex = Math.min(firstCol + nbCols, table.columnsList.size());
				return table.columnsList.subList(firstCol, lastIndex);
			}
		} else {
			for(DisplayedColumn dc : columnsSelection.list) {
				if (dc.d) {
					displayedColumns.add(dc);
				}
			}
		}

		// Example: three columns flagged as displayed, firstCol=1, nbCols=4. Offsets 1 and 2
		// resolve, so only two columns are returned.
		for(int i = 0; i < nbCols; i++) {
			if(firstCol + i < displayedColumns.size()) {
				String name = displayedColumns.get(firstCol + i).name;
				result.add(table.column(name));
			}
		}
		return result;
	}

	/**
	 * Per-row result of a group based on another column; the defaults mean no status and no
	 * matching bin.
	 */
	private static class ColorResult {
		String status = null;
		float colorBin = -1f;
	}

	private void fillRow(int targetRowIndex, int originalRowIndex, MemTable table, MemRow row, DisplayOptions displayOptions) {
		// Records which table row this target row came from, shifted by firstOrigRow.
		origRowIdx[targetRowIndex] = originalRowIndex + firstOrigRow;
		boolean canHighlight = table instanceof HighlightedMemTable;

		String singleColorPalette = null;
		float singleColorBin = -1f;

		// Per-row cache, so a coloring group based on another column is evaluated once per row
		Map<ColoringDefinition.ColoringGroup, ColorResult> cachedBasedOnAnotherColumnResults = null;

		TableColoring coloring = displayOptions.tableColoring;
		// Single-column schemes color the whole row from one column, so the bin is computed once
		// here instead of per cell. If that column is missing, the bin stays -1 and the palette
		// null.
		if(coloring.scheme == TableColoringScheme.SINGLE_COLUMN_VALUES && table.hasNonDeletedColumn(coloring.singleColumn)) {
			final MemColumn cd = table.getColumn(coloring.singleColumn);
			final String val = row.getFast(cd.index);
			singleColorBin = coloringService.getColorBin(coloring.valueColoringMode, cd, val, 11);
			singleColorPalette = cd.colorPalette;
		} else if(coloring.scheme == TableColoringScheme.SINGLE_COLUMN_RULES && table.hasNonDeletedColumn(coloring.singleColumn)) {
			final MemColumn cd = table.getColumn(coloring.singleColumn);
			final List<Expression> expressions = columnNameToExpressions.get(cd.getName());
			singleColorBin = expressions != null ? TableColoringService.findFirstMatchingRule(expressions, row) : -1f;
		}

		for(int i = 0; i < columnsInRange.size(); i++) {
			MemColumn cd = columnsInRange.get(i);
			String val = row.getFast(cd.index);
			// Row-major index: target row 2 with nbCols 4 at column offset 1 gives cell 9. When
			// fewer columns are in range than nbCols, the trailing cells of each row are left
			// unset.
			final int cellIdx = targetRowIndex * nbCols + i;

			switch(coloring.scheme) {
			case MEANING_AND_STATUS:
				colorCellByMeaning(table, cd, row, cellIdx, val);
				break;
			case INDIVIDUAL_COLUMNS_VALUES:
				// Columns outside the chosen list get "VU" and keep their default bin.
				if(coloring.individualColumns.contains(cd.getName())) {
					status[cellIdx] = cd.colorPalette;
					colorBin[cellIdx] = coloringService.getColorBin(coloring.valueColoringMode, cd, val, 11);
				} else { 
					status[cellIdx] = "VU";
				}
				break;
			case ALL_COLUMNS_VALUES:
				status[cellIdx] = cd.colorPalette;
				colorBin[cellIdx] = coloringService.getColorBin(coloring.valueColoringMode, cd, val, 11);
				break;
			case SINGLE_COLUMN_VALUES:
				status[cellIdx] = singleColorPalette;
				colorBin[cellIdx] = singleColorBin;
				break;
			case SINGLE_VALUE_HIGHLIGHT:
				// An exact string match gets bin 1 and any other value gets -1; status is not
				// written in this mode.
				colorBin[cellIdx] = coloring.singleValue.equals(val) ? 1f : -1f;
				break;
			case FILL_ONLY:
				status[cellIdx] = "";
				break;
			case INDIVIDUAL_COLUMNS_RULES:
				colorCellByRules(cd, row, cellIdx);
				break;
			case SINGLE_COLUMN_RULES: 

				// A bin of -1 means no rule matched the row.
				if (singleColorBin == -1) {
					status[cellIdx] = "VU";
				} else {
					status[cellIdx] = "VR";
				}
				colorBin[cellIdx] = singleColorBin;

				break;
			case COLORING_GROUPS: {
				ColoringGroup coloringGroup = columnNameToColoringGroups.get(cd.getName());
				// With no applicable group, or a group without a scheme, the cell is uncolored
				// (bin 0, "VU").
				if (coloringGroup == null || coloringGroup.scheme == null) {
					colorBin[cellIdx] = 0f;
					status[cellIdx] = "VU";
					break;
				}

				if (coloringGroup.scope == ColoringGroupScope.COLUMNS) {
					switch (coloringGroup.scheme) {
						case RULES:
							colorCellByRules(cd, row, cellIdx);
							break;
						case COLOR_SCALE:
							// The bin count is the size of the color scale sample when one is
							// defined, otherwise 11.
							int maxColoredBins = coloringGroup.colorScaleDef != null && coloringGroup.colorScaleDef.sample != null ? coloringGroup.colorScaleDef.sample.size() : 11;
							status[cellIdx] = cd.colorPalette;
							colorBin[cellIdx] = coloringService.getColorBin(coloring.valueColoringMode, cd, val, maxColoredBins);
							break;
						case MEANING_AND_STATUS:
							colorCellByMeaning(table, cd, row, cellIdx, val);
							break;
						default:
							status[cellIdx] = "VU";
							colorBin[cellIdx] = 0f;
					}
				} else if (coloringGroup.scope == ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN && coloringGroup.basedOnColumnName != null) {
					// If the source column is gone, RULES groups use -1 to match the "no rule
					// matched" convention and other schemes use 0.
					if (!table.hasNonDeletedColumn(coloringGroup.basedOnColumnName)) {
						status[cellIdx] = "VU";
						if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.RULES){
							colorBin[cellIdx] = -1;
						} else {
							colorBin[cellIdx] = 0f;
						}
						break;
					}

					if (cachedBasedOnAnotherColumnResults == null) {
						cachedBasedOnAnotherColumnResults = new HashMap<>();
					}

					// The first column of a group in this row computes the result; later columns
					// of the same group in the row reuse it.
					ColorResult cachedResult = cachedBasedOnAnotherColumnResults.get(coloringGroup);
					if (cachedResult == null) {
						cachedResult = new ColorResult();
						if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.RULES) {
							List<Expression> basedOnAnotherColumnExpressions = coloringGroupToExpressions.get(coloringGroup);
							cachedResult.colorBin = basedOnAnotherColumnExpressions != null ? TableColoringService.findFirstMatchingRule(basedOnAnotherColumnExpressions, row) : -1f;
						} else if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.COLOR_SCALE) {
							MemColumn basedOnAnotherColumn = table.getColumn(coloringGroup.basedOnColumnName);
							String basedOnAnotherColumnValue = row.getFast(basedOnAnotherColumn.index);
							int maxColoredBins = coloringGroup.colorScaleDef != null && coloringGroup.colorScaleDef.sample != null ? coloringGroup.colorScaleDef.sample.size() : 11;
							cachedResult.colorBin = coloringService.getColorBin(coloring.valueColoringMode, basedOnAnotherColumn, basedOnAnotherColumnValue, maxColoredBins);
							cachedResult.status = basedOnAnotherColumn.colorPalette;
						} else if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.MEANING_AND_STATUS) {
							MemColumn basedOnAnotherColumn = table.getColumn(coloringGroup.basedOnColumnName);
							String basedOnAnotherColumnValue = row.getFast(basedOnAnotherColumn.index);
							cachedResult.status = computeCellValidityStatus(basedOnAnotherColumn, basedOnAnotherColumnValue) + computeCellChangeStatus(table, row, basedOnAnotherColumn);
						}
						cachedBasedOnAnotherColumnResults.put(coloringGroup, cachedResult);
					}

					if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.COLOR_SCALE) {
						status[cellIdx] = cachedResult.status;
						colorBin[cellIdx] = cachedResult.colorBin;
					} else if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.RULES) {
						colorBin[cellIdx] = cachedResult.colorBin;
						if (cachedResult.colorBin == -1) {
							status[cellIdx] = "VU";
						} else {
							status[cellIdx] = "VR";
						}
					} else if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.MEANING_AND_STATUS) {
						status[cellIdx] = cachedResult.status;
					}

				} else {
					colorBin[cellIdx] = 0f;
					status[cellIdx] = "VU";
				}
				break;
			}
			default:
				break;
			}

			// The cheap first-character test (a minus sign or a digit) runs before the parse, so
			// only long or double columns whose value parses get the "NV " prefix, for example "NV
			// VU".
			if(displayOptions.flagNumericValues
					&& val != null
					&& cd.selectedType != null
					&& (cd.selectedType.type.isLong() || cd.selectedType.type.isDouble())
					&& (val.charAt(0) == '-' || val.charAt(0) >= '0' && val.charAt(0) <= '9')
					&& DKUDoubles.tryParse(val) != null) {
				status[cellIdx] = "NV " + status[cellIdx];
			}
			content[cellIdx] = val;
			// Highlights are kept only when both the table and the row are highlighted types;
			// cells without highlight ranges get no entry.
			if(canHighlight && row instanceof HighlightedMemRow) {
				if(highlightedIndices == null) {
					highlightedIndices = new HashMap<>();
				}
				final List<int[]> highlightedVal = ((HighlightedMemRow)row).getHighlighted(cd);
				if(highlightedVal != null) {
					highlightedIndices.put(cellIdx, highlightedVal);
				}
			}
		}
	}

	/**
	 * Example: a valid value in a changed cell gives "V" + "C" = "VC".
	 */
	private void colorCellByMeaning(MemTable table, MemColumn column, MemRow row, int cellIdx, String cellValue) {
		status[cellIdx] = computeCellValidityStatus(column, cellValue) + computeCellChangeStatus(table, row, column);
	}

	/**
	 * The bin is the index returned by the first matching rule, or -1 when the column has no
	 * compiled rules or none match.
	 */
	private void colorCellByRules(MemColumn column, MemRow row, int cellIdx) {
		List<Expression> expressions = columnNameToExpressions.get(column.getName());
		int bin = expressions != null ?  TableColoringService.findFirstMatchingRule(expressions, row) : -1;
		if(bin == -1) {
			status[cellIdx] = "VU";
		} else {
			status[cellIdx] = "VR";
		}
		colorBin[cellIdx] = bin;
	}

	/**
	 * Without change tracking every cell is "U". With tracking, a column whose state is 1 marks
	 * all its cells "N"; otherwise cell states 0 to 3 map to U, N, C and D, and any other state
	 * throws an Error.
	 */
	private String computeCellChangeStatus(MemTable table, MemRow row, MemColumn column) {
		if (table.changeTracking) {
			if(column.state == 1) {
				return "N";
			}
			switch(row.getCellState(column)) {
			case 0:
				return "U";
			case 1:
				return "N";
			case 2:
				return "C";
			case 3:
				return "D";
			default:
				throw new Error("Never reached");
			}
		}
		return "U";
	}

	/**
	 * A null value gives "E". A positive detection score from the column's selected type gives
	 * "V"; any other score, or no selected type, gives "I".
	 */
	private String computeCellValidityStatus(MemColumn cd, String val) {
		if(val == null) {
			return "E";
		}
		return cd.selectedType != null && cd.selectedType.type.detects(val) > 0.0 ? "V" : "I";
	}

}
