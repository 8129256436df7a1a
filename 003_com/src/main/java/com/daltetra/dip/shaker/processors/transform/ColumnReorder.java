/*
 * Moves the selected columns to the start, to the end, or before or after a reference column,
 * while keeping their relative order. All the work happens in init, by calling the column
 * factory's move operations on the schema; processRow and processRowForColumns do nothing.
 * selectColumns resolves the selection from the appliesTo mode (single, list, regex pattern or
 * all). Because only column order changes, the SQL translator returns its input unchanged and the
 * lineage update returns the previous lineage.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

public class ColumnReorder extends AppliesToProcessor implements Processor {
	
	/**
	 * Target positions. Labels are fetched from the Spring TranslationService on each call,
	 * falling back to the English default label.
	 */
	public enum ReorderAction implements Labelled {
		AT_START("SHAKER.PROCESSOR.ColumnReorder.ReorderAction.AT_START", "At beginning"),
		BEFORE_COLUMN("SHAKER.PROCESSOR.ColumnReorder.ReorderAction.BEFORE_COLUMN", "Before another column..."),
		AFTER_COLUMN("SHAKER.PROCESSOR.ColumnReorder.ReorderAction.AFTER_COLUMN", "After another column..."),
		AT_END("SHAKER.PROCESSOR.ColumnReorder.ReorderAction.AT_END", "At end");
		
		private final String translationId;
		private final String defaultLabel;

		ReorderAction(String translationId, String defaultLabel) {
			this.translationId = translationId;
			this.defaultLabel = defaultLabel;
		}
		
		@Override
		public String getLabel() {
			return getLabel("en");
		}

		@Override
		public String getLabel(String language) {
			TranslationService sts = SpringUtils.getBean(TranslationService.class);
			return sts.translateNoContext(language, translationId, defaultLabel);
		}
	}
	
	public static class Parameter extends AppliesToParams {
		private static final long serialVersionUID = -1L;
		/**
		 * A Parameter without this value gets AT_END, while the form built in describe shows
		 * AT_START as its default.
		 */
		ReorderAction reorderAction = ReorderAction.AT_END;
		/**
		 * Required only for BEFORE_COLUMN and AFTER_COLUMN; init rejects it when blank in those
		 * modes.
		 */
		String referenceColumn;
		
		@Override
		public void validate() {}
	}
	
	public static final ProcessorMeta<ColumnReorder, Parameter> META = new AppliesToProcessorMeta<ColumnReorder, Parameter>() {

		@Override
		public String getName() {
			return "ColumnReorder";
		}
		@Override
		public String getDocPage() {
			return "move-columns";
		}
		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.MISC);
		}
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.ColumnReorder.HELP", 
					"Select one or more columns and move them either before/after an existing "
					+ "column or at the beginning/end of all columns.");
		}
		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withCustomForm(getName(), 
					translate(language, "SHAKER.PROCESSOR.ColumnReorder.DESCRIPTION", actionVerb("Move") + " columns"))
					.withParam(ParamDesc.advancedSelect("reorderAction",
							translate(language, "SHAKER.PROCESSOR.ColumnReorder.PARAMS.NEW_POSITION", "New position"),
							translate(language, "SHAKER.PROCESSOR.ColumnReorder.PARAMS.NEW_POSITION.HELP",
									"New position of the column"),
									ReorderAction.class, language).withDefaultValue(ReorderAction.AT_START))
					.withParam("referenceColumn", "column", false, true, translate(language, "SHAKER.PROCESSOR.ColumnReorder.PARAMS.OTHER_COLUMN", "Other column"));
		}
		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
				return new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
		}
		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new ProcessorSQLTranslator() {
				@Override
				public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
					return input;
				}
			};
		}
		// Starts from the shared applies-to report and removes referenceColumn from it.
		@Override
		public Object selfReport(Parameter p) {
			JsonObject out = AppliesToProcessor.selfReport(p);
			out.remove("referenceColumn");
			return out;
		}
		@Override
		public ColumnReorder build(Parameter parameter) {
			return new ColumnReorder(parameter);
		}
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// ColumnReorder does not modify lineage
			return previousRecipeLineage;
		}
	};

	private final Parameter parameter;

	public ColumnReorder(Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Each move depends on the schema left by the previous move, so the loop directions below are
	 * what keep the selected columns in their original relative order.
	 */
	@Override
	public void init() {
		final List<Column> selectedColumns = selectColumns();
		// Stores the selection in the inherited columns field.
		columns = selectedColumns;
		switch(parameter.reorderAction) {
		case BEFORE_COLUMN:
			if(StringUtils.isBlank(parameter.referenceColumn)) {
				throw ErrorContext.iae("Other column is mandatory when the new position is set to 'Before another column'.");
			}
			for(Column column : selectedColumns) {
				String selectedColumn = column.getName();
				// The reference column is skipped even if selected, since it cannot be moved
				// relative to itself. Moving selected [x, y] before r in forward order gives x, y,
				// r.
				if(!parameter.referenceColumn.equals(selectedColumn)) {
					getColumnFactory().moveBefore(parameter.referenceColumn, selectedColumn);
				}
			}
			break;
		case AFTER_COLUMN:
			
			if(StringUtils.isBlank(parameter.referenceColumn)) {
				throw ErrorContext.iae("Other column is mandatory when the new position is set to 'After another column'.");
			}
			/*
			 * If the referenceColumn is included in the this.selectedColumns list, we need to:
			 * 1) reverse the selectedColumns in order to move them one by one after referenceColumn.
			 * (Otherwise, the order of the selected columns will be reversed as well).
			 * 2) ignore referenceColumn when moving selectedColumns.
			 */
			final int selectedColumnsSize = selectedColumns.size();
			// Works from the last column back: with [x, y] and reference r, y goes after r, then x
			// goes after r, giving r, x, y.
			for(int i = 0; i < selectedColumnsSize; i++) {
				String selectedColumn = selectedColumns.get(selectedColumnsSize - 1 - i).getName();
				if(!parameter.referenceColumn.equals(selectedColumn)) {
					getColumnFactory().moveAfter(parameter.referenceColumn, selectedColumn);
				}
			}
			break;
		case AT_START:
			// Same as above, we need to reverse the columns list if we want to preserve their relative order.
			final int selectedColumnsSize2 = selectedColumns.size();
			// Works backwards for the same reason: moving y then x to the start leaves x, y at the
			// front.
			for(int i = 0; i < selectedColumnsSize2; i++) {
				Column selectedColumn = selectedColumns.get(selectedColumnsSize2 - 1 - i);
				getColumnFactory().moveAtStart(selectedColumn.getName());
			}
			break;
		case AT_END:
			// Forward order suffices here: each column goes after those already moved, so [x, y]
			// ends as ..., x, y.
			for(Column column : selectedColumns) {
				getColumnFactory().moveAtEnd(column.getName());
			}
			break;
		default:
			throw new IllegalStateException("Unhandled reorder action: " + parameter.reorderAction);
		}
	}
	
	/**
	 * Resolves the columns to move from the appliesTo mode. The list follows the parameter order
	 * for COLUMNS and the current schema order for PATTERN and ALL.
	 */
	private List<Column> selectColumns() {
		final List<Column> columnList = new ArrayList<>();
		switch(parameter.appliesTo) {
			case SINGLE_COLUMN:
				// Uses only the first listed name; an empty list selects nothing, so nothing is
				// moved.
				if(!parameter.columns.isEmpty()) columnList.add(getColumnFactory().column(parameter.columns.get(0), ProcessorRole.INPUT_COLUMN));
				break;
			case COLUMNS:
				for(String col : parameter.columns) {
					columnList.add(getColumnFactory().column(col, ProcessorRole.INPUT_COLUMN));
				}
				break;
			case PATTERN:
				if (StringUtils.isBlank(parameter.appliesToPattern)) {
					throw new IllegalArgumentException("The Column pattern is empty");
				}
				try {
					// The pattern is kept in the inherited columnNameCompiledPattern field. A
					// syntax error is rethrown as IllegalArgumentException with the cause
					// messages.
					columnNameCompiledPattern = Pattern.compile(parameter.appliesToPattern);
				} catch (PatternSyntaxException ex) {
					throw new IllegalArgumentException("The Column pattern is invalid: " + ExceptionUtils.getMessageWithCauses(ex), ex);
				}
				for (Column column : getColumnFactory().columns()) {
					// matches() requires the whole column name to match the pattern; a match on
					// part of the name is not enough.
					if (columnNameCompiledPattern.matcher(column.getName()).matches()) {
						columnList.add(column);
					}
				}
				break;
			case ALL:
				for(Column column : getColumnFactory().columns()) {
					columnList.add(column);
				}
				break;
			default:
				throw new IllegalStateException("Unexpected appliesTo value: " + parameter.appliesTo);
		}
		return columnList;
	}
	
	/**
	 * Rows need no change, because the reordering was applied to the schema in init.
	 */
	@Override
	public void processRow(Row row) {}

	@Override
	public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {}
	
	@Override
	public AppliesToParams getParams() {
		return parameter;
	}
	
	@Override
	public void postProcess() {}
	
}
