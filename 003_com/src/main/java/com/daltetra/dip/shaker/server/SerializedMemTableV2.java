/*
 * Builds a serializable snapshot of a shaker table result for the UI: run-report fields, row and
 * cell counters, a column-visibility selection, a first data chunk and one Header per returned
 * column. fill copies fields from the TableWithReport, counts deleted and kept rows, derives each
 * column's visible flag from the script's selection, fills the initial chunk, then builds headers
 * through computeColumnHeader. computeColumnHeader also adds to totalEmptyCells and totalFullCells
 * as a side effect. fill appends to lists and increments counters rather than resetting them, so
 * calling it twice on one instance accumulates both. overrideRowCount can replace the row totals
 * afterwards.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.facet.AlphanumFacetWithMap;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.shaker.types.Text;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class SerializedMemTableV2 {

	/**
	 * Holds one entry per column given a header in fill, in the order of newColumnsSelection after
	 * the script's column order is applied.
	 */
	public List<Header>							headers = new ArrayList<>();
	public SerializedTableChunk					initialChunk;
	public ColoringDefinition.TableColoringScheme coloringScheme;
	public MemTable.MemTableChange				scriptChange;
	public String								usedSampleId;
	public long									sampleBuildDate;
	public List<FilterFacet>					filterFacets = new ArrayList<>();
	public WarningsContext.SerializedWarnings 	warnings;
	public DataService.ShakerRecipeSchema		newRecipeSchema;
	public SerializedShakerScript.DisplayedColumnsSelection 			newColumnsSelection;
	
	/**
	 * Receives every column name from newColumnsSelection, including hidden ones, unlike headers.
	 */
	public List<String>							allColumnNames = new ArrayList<>();
	
	int								totalRows;
	/**
	 * totalDeletedRows and totalDeletedKeptRows are only incremented in preview mode; otherwise
	 * they stay 0.
	 */
	int								totalDeletedRows;
	int								totalDeletedKeptRows;
	int								totalKeptRows;
	/**
	 * The two cell totals are summed only over columns that have a selected type, during
	 * computeColumnHeader.
	 */
	int								totalEmptyCells;
	int								totalFullCells;
	int								initialRows;
	int								initialCols;
	SampleMetadata					sampleMetadata;
	int								previewRowsAdded;
	int								previewRowsDeleted;
	
	/**
	 * Summary of one DataTypeMatch: nbOK holds its parse count, nbNOK its fail count and score its
	 * total detection score.
	 */
	public static class MeaningResult {
		public String	name;
		public int		nbEmpty;
		public int		nbOK;
		public int		nbNOK;
		public double	score;
	}

	public static class Header {
		public String													name;
		public String													state;
		public MeaningResult											selectedType;
		public MemColumn.MeaningOrigin meaningOrigin;
		public List<MeaningResult>										possibleTypes	= new ArrayList<MeaningResult>();
		public boolean													isDouble;
		public int														distinctValues;
		public int														ncharsToShow;
		/**
		 * Set only when the selected type is a Text; otherwise left null.
		 */
		@Nullable String deletedMeaningName;
		
		public AlphanumFacetWithMap facetForColoring;
		public NumericalVariableAnalysis analysisForColoring;
		public ProgressBarType progressBarType;
		public List<ProgressBarChunk> progressBarChunks;

		public DataService.ShakerRecipeSchemaColumn recipeSchemaColumn;
		public SchemaColumn datasetSchemaColumn;

		public static enum ProgressBarType {
			MEANING_VALIDITY,
			MEANING_VALIDITY_MUTED,
			NONE,
			VALUE_COLORING_ANUM,
			VALUE_COLORING_NUM,
			RULE_COLORING
		}
		
		/**
		 * One segment of a column's progress bar; the constructors set either a single value or a
		 * lower/upper range, and leave the other fields null or 0.
		 */
		public static class ProgressBarChunk {
			public String cls;
			public String value;
			public double lower, upper, ratio;

			public ProgressBarChunk() {
			}
			public ProgressBarChunk(String cls, String value, double ratio) {
				this.cls = cls;
				this.value = value;
				this.ratio = ratio;
			}
			public ProgressBarChunk(String cls, double lower, double upper, double ratio) {
				this.cls = cls;
				this.lower = lower;
				this.upper = upper;
				this.ratio = ratio;
			}
			public ProgressBarChunk(String cls, double ratio) {
				this.cls = cls;
				this.ratio = ratio;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void fill(MemScriptRunner.TableWithReport table, SerializedShakerScript sss, int maxRows, int maxCols) {

		this.coloringScheme = sss.coloring.scheme;

		this.initialRows = table.initialRows;
		this.initialCols = table.initialCols;
		this.previewRowsAdded = table.previewRowsAdded;
		this.previewRowsDeleted = table.previewRowsDeleted;
		this.scriptChange = table.scriptChange;
		// Without a used sample, the id and metadata become null and the build date becomes -1.
		this.usedSampleId = table.usedSample == null ? null : table.usedSample.id;
		this.sampleBuildDate = table.usedSample == null ? -1 : table.usedSample.computeTime;
		this.sampleMetadata = table.usedSample == null ? null : table.usedSample.metadata;
		
		
		this.filterFacets = table.facets;
		
		this.warnings = table.warnings;

		this.newRecipeSchema = table.newRecipeSchema;
		
		this.totalRows = table.table.rows.size();
		
		// Walks rows by position because table.filters is indexed in step with rows; a null mask
		// counts every deleted row as kept. Example: deleted rows at positions 1 and 3 with mask
		// [T,T,F,T,F] give totalDeletedRows 2 and totalDeletedKeptRows 2.
		if (table.isPreviewMode) {
			int idx = 0;
			for (MemRow row : table.table.rows) {
				if (row.isDeleted()) {
					totalDeletedRows++;
					if (table.filters == null || table.filters[idx]) totalDeletedKeptRows ++;
				}
				idx++;
			}
		}
		// Kept rows come from the filter mask via countTrue; with no mask every row counts as
		// kept.
		totalKeptRows = table.filters == null ? totalRows : FilteringExecutor.countTrue(table.filters);
		
		// A fresh selection is built from the table's current columns, so columns the script no
		// longer produces drop out of it.
		newColumnsSelection = new SerializedShakerScript.DisplayedColumnsSelection();
		newColumnsSelection.list = new ArrayList<>();
		int returnedCols = 0;
		newColumnsSelection.mode = sss.columnsSelection.mode;
		for (Column column : table.table.columns()) {
			SerializedShakerScript.DisplayedColumn newDisplayedColumn = new SerializedShakerScript.DisplayedColumn();
			newDisplayedColumn.name = column.getName();
			newDisplayedColumn.d = true;
			// Only SELECT mode copies the previous visible flag, and a column absent from the old
			// selection defaults to visible; every other mode marks all columns visible.
			if (sss.columnsSelection.mode == SerializedShakerScript.DisplayedColumnsMode.SELECT) {
				SerializedShakerScript.DisplayedColumn oldDisplayedColumn = sss.columnsSelection.getColumn(column.getName());
				newDisplayedColumn.d = oldDisplayedColumn == null ? true : oldDisplayedColumn.d;
			}
			returnedCols += newDisplayedColumn.d ? 1 : 0; 
			newColumnsSelection.list.add(newDisplayedColumn);
		}
		// Reordering happens after returnedCols is counted, so the count does not depend on order,
		// only on the visible flags.
		newColumnsSelection.applyColumnOrder(sss.columnOrder);
		
		// Caps the returned rows, e.g. maxRows 100 on a 40-row table gives 40.
		int returnedRows = Math.min(maxRows, table.table.rows.size());
		
		// The chunk bounds use the capped row count and the number of visible columns computed
		// above.
		initialChunk = new SerializedTableChunk(0, returnedRows, 0, returnedCols);

		SerializedTableChunk.DisplayOptions options = SerializedTableChunk.DisplayOptions.fromShakerScript(sss).withColumnsSelection(newColumnsSelection);
		initialChunk.fill(table.table, table.filters, options);
		
		
		for (SerializedShakerScript.DisplayedColumn displayedColumn : newColumnsSelection.list) {
			
			allColumnNames.add(displayedColumn.name);
			
			// Outside ALL mode, hidden columns still get a name in allColumnNames but no header.
			if (sss.columnsSelection.mode != SerializedShakerScript.DisplayedColumnsMode.ALL && !displayedColumn.d) continue; 

			MemColumn	column = table.table.getColumn(displayedColumn.name);
			// The assert only runs with assertions enabled; a missing column would otherwise fail
			// inside computeColumnHeader.
			assert column != null;
			SerializedMemTableV2.Header header = computeColumnHeader(sss, table, column);
			headers.add(header);
		}
	}

	@SuppressWarnings("deprecation")
	public void overrideRowCount(int totalRows) {
		this.totalRows = totalRows;
		this.totalKeptRows = totalRows;
	}
	
	/**
	 * Apart from returning the header, this adds the selected type's counts to the instance
	 * totals. Example: nbEmpty 3, nbParses 10 and nbFails 2 add 3 to totalEmptyCells and 12 to
	 * totalFullCells.
	 */
	private Header computeColumnHeader(SerializedShakerScript sss, MemScriptRunner.TableWithReport table, MemColumn column) {
		Header header = new Header();
		header.name = column.getName();
		// possibleTypes keeps the order of column.candidateTypes.
		for (DataTypeMatch dataTypeMatch : column.candidateTypes) {
			MeaningResult meaningResult = new MeaningResult();
			meaningResult.name = dataTypeMatch.type.getMeaningId();
			meaningResult.nbEmpty = dataTypeMatch.nbEmpty;
			meaningResult.nbNOK = dataTypeMatch.nbFails;
			meaningResult.nbOK = dataTypeMatch.nbParses;
			meaningResult.score = dataTypeMatch.totalDetectionScore;
			header.possibleTypes.add(meaningResult);
		}
		// Without a selected type, selectedType, meaningOrigin and deletedMeaningName stay null
		// and isDouble stays false.
		if (column.selectedType != null) {
			DataTypeMatch dataTypeMatch = column.selectedType;
			MeaningResult meaningResult = new MeaningResult();
			meaningResult.name = dataTypeMatch.type.getMeaningId();
			meaningResult.nbEmpty = dataTypeMatch.nbEmpty;
			meaningResult.nbNOK = dataTypeMatch.nbFails;
			meaningResult.nbOK = dataTypeMatch.nbParses;
			meaningResult.score = dataTypeMatch.totalDetectionScore;
			if (dataTypeMatch.type instanceof Text) {
				header.deletedMeaningName = ((Text) dataTypeMatch.type).deletedMeaningName;
			}
			header.selectedType = meaningResult;
			header.meaningOrigin = column.meaningOrigin;
			header.isDouble = column.selectedType.type.isDouble();
			totalEmptyCells += dataTypeMatch.nbEmpty;
			totalFullCells += dataTypeMatch.nbParses + dataTypeMatch.nbFails;
		}
		header.distinctValues = column.distinctValues;
		header.ncharsToShow = column.ncharsToShow;
		header.recipeSchemaColumn = column.recipeSchemaColumn;
		header.datasetSchemaColumn = column.datasetSchemaColumn;
		header.facetForColoring = column.facetForColoring;
		header.analysisForColoring = column.analysisForColoring;

		// Compute the progress bar details
		switch(sss.coloring.scheme) {
			case FILL_ONLY: header.progressBarType = Header.ProgressBarType.NONE; break;
			// In the value-coloring branches here and below, VALUE_COLORING_ANUM is chosen when
			// the column has a facet for coloring; otherwise VALUE_COLORING_NUM is chosen.
			case INDIVIDUAL_COLUMNS_VALUES:
				if (sss.coloring.individualColumns.contains(header.name)) {
					header.progressBarType = (header.facetForColoring != null) ? Header.ProgressBarType.VALUE_COLORING_ANUM : Header.ProgressBarType.VALUE_COLORING_NUM;
				} else {
					header.progressBarType = Header.ProgressBarType.NONE;
				}
				break;
			case ALL_COLUMNS_VALUES:
				header.progressBarType = (header.facetForColoring != null) ? Header.ProgressBarType.VALUE_COLORING_ANUM : Header.ProgressBarType.VALUE_COLORING_NUM;
				break;
			case MEANING_AND_STATUS:
				// A filter mask, even one that keeps every row, switches the validity bar to its
				// muted form.
				if (table.filters != null) {
					header.progressBarType = Header.ProgressBarType.MEANING_VALIDITY_MUTED;
				} else {
					header.progressBarType = Header.ProgressBarType.MEANING_VALIDITY;
				}
				break;
			case SINGLE_COLUMN_VALUES:
				if (header.name.equals(sss.coloring.singleColumn)) {
					header.progressBarType = (header.facetForColoring != null) ? Header.ProgressBarType.VALUE_COLORING_ANUM : Header.ProgressBarType.VALUE_COLORING_NUM;
				} else {
					header.progressBarType = Header.ProgressBarType.NONE;
				} 
				break;
			case SINGLE_VALUE_HIGHLIGHT: header.progressBarType = Header.ProgressBarType.NONE; break;
			case INDIVIDUAL_COLUMNS_RULES:
				// Any rule whose column equals this header's name is enough to choose
				// RULE_COLORING.
				if (sss.coloring.individualColumnsRules.stream().anyMatch(cr -> header.name.equals(cr.column))) {
					header.progressBarType = Header.ProgressBarType.RULE_COLORING;
				} else {
					header.progressBarType = Header.ProgressBarType.NONE;
				}
				break;
			case SINGLE_COLUMN_RULES: 
				// A single column is selected and there are rules associated with it
				if (header.name.equals(sss.coloring.singleColumn) && sss.coloring.individualColumnsRules.stream().anyMatch(cr -> header.name.equals(cr.column))) {
					header.progressBarType = Header.ProgressBarType.RULE_COLORING;
				} else {
					header.progressBarType = Header.ProgressBarType.NONE;
				}
				break;
			case COLORING_GROUPS:
				// A group yields a bar only if one applies to this column, has a scheme and is
				// based on the targeted column; otherwise the result is NONE.
				ColoringDefinition.ColoringGroup coloringGroup = ColoringDefinition.findAppliedColoringGroup(sss.coloring.coloringGroups, column.getName());
				if (coloringGroup == null || coloringGroup.scheme == null || !coloringGroup.isBasedOnTargetedColumn(column.getName())) {
					header.progressBarType = Header.ProgressBarType.NONE;
				} else {
					switch(coloringGroup.scheme) {
						case MEANING_AND_STATUS: header.progressBarType = Header.ProgressBarType.MEANING_VALIDITY; break;
						case COLOR_SCALE: header.progressBarType = (header.facetForColoring != null) ? Header.ProgressBarType.VALUE_COLORING_ANUM : Header.ProgressBarType.VALUE_COLORING_NUM; break;
						case RULES:
							boolean hasSomeAssociatedRules = false;
							// Rules count only for COLUMNS or ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN
							// scope; any other scope gives NONE even when rules exist.
							if (coloringGroup.scope == ColoringDefinition.ColoringGroupScope.COLUMNS || coloringGroup.scope == ColoringDefinition.ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN) {
								hasSomeAssociatedRules = !coloringGroup.rulesGroup.filterDescs.isEmpty();
							}
							if (hasSomeAssociatedRules) {
								header.progressBarType = Header.ProgressBarType.RULE_COLORING; 
							} else {
								header.progressBarType = Header.ProgressBarType.NONE; 
							}
							break;
						default : header.progressBarType = Header.ProgressBarType.NONE;
					}
				}
				break;
			// Unlisted schemes leave progressBarType null.
			default:
				break;
		}
		// Chunks are copied from the column whatever progress bar type was chosen, including NONE.
		header.progressBarChunks = column.progressBarChunks;
		return header;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.shaker.table");
}
