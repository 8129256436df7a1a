/*
 * Truncates date values in one column to a chosen unit, from year down to second, either row by
 * row or as generated SQL. META describes the step's parameters to the UI, declares SQL
 * translation and a native Spark class, builds instances and recomputes lineage. In the row path,
 * init resolves the columns, then processRow parses each non-blank value and truncates it through
 * DateTrunc. The result is written in a format that matches the parsed kind: zoned, zone-less or
 * date-only. In the SQL path, SQLTranslator picks a dialect truncation expression from the input
 * column's type.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.expr.functions.date.DateTrunc;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DateTruncate extends DateProcessor {
	/**
	 * The constant name, not the label, is passed to the SQL truncation builders, and toDateUnit
	 * must map every constant.
	 */
	public enum DatePart implements Labelled {
		YEAR {
			@Override
			public String getLabel() {
				return "Year";
			}
		},
		MONTH {
			@Override
			public String getLabel() {
				return "Month";
			}
		},
		DAY {
			@Override
			public String getLabel() {
				return "Day";
			}
		},
		HOUR {
			@Override
			public String getLabel() {
				return "Hour";
			}
		},
		MINUTE {
			@Override
			public String getLabel() {
				return "Minute";
			}
		},
		SECOND {
			@Override
			public String getLabel() {
				return "Second";
			}
		}
	}

	/**
	 * inCol and outCol are inherited and read directly by both execution paths. validate accepts
	 * any combination, and datePart is YEAR on a fresh object until set.
	 */
	public static class Parameter extends DateParameter {
		private static final long serialVersionUID = -1L;
		DatePart datePart = DatePart.YEAR;

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/**
	 * describe advertises DAY as the UI default for datePart and treats an empty outCol as
	 * in-place.
	 */
	public static final ProcessorMeta<DateTruncate, Parameter> META = new DateProcessorMeta<DateTruncate, Parameter>() {
		@Override
		public String getName() {
			return "DateTruncate";
		}

		@Override
		public String getDocPage() {
			return "date-truncate";
		}

		@Override
		public Category getCategory() {
			return Category.DATE;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.<ProcessorTag>newHashSet(ProcessorTag.DATE);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR."+ this.getName() +".HELP", "This processor takes a column containing a date in standard ISO8601 format (ie, detected with meaning 'Date') and truncate it at a specified point");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public DateTruncate build(Parameter parameter) {
			return new DateTruncate(parameter);
		}

		@Override
		public ProcessorDesc describe(String language) {
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR."+ this.getName() +".DESCRIPTION", actionVerb("Truncate") + " date at a specified value"), false)
				.withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR."+ this.getName() +".DESCRIPTION.IN_COL", "Column"))
				.withParam(ParamDesc.advancedSelect("datePart", translate(language, "SHAKER.PROCESSOR."+ this.getName() +".DESCRIPTION.DATE_PART", "Date part"), "", DatePart.class).withDefaultValue(DatePart.DAY))
				.withParam("outCol", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"));
		}

		// The same capabilities are returned whatever the step parameters, report or dialect.
		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			return new ProcessorCapabilitiesSummary()
					.withCan(ProcessorCapabilities.SQL_TRANSLATABLE).withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.time.DateTruncateNS";
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter) parameter);
		}

		// Builds a fresh RecipeLineage with the same dataset pairs. Each pair's lineage is
		// recomputed from this step's params by the parent meta's helper.
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = super.getUpdatedDatasetPairLineage(pss.params, previousDatasetPairLineage, false);
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
		}
	};

	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter parameter;

		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public SQLQueryWithSchema translate(ProcessorSQLTranslateParams translateParams) {
			SQLQueryWithSchema input = translateParams.input;

			// An output equal to the input is treated as in-place by clearing outCol. This writes
			// to the shared parameter object, so later readers see null too.
			if (StringUtils.equals(parameter.inCol, parameter.outCol)) {
				parameter.outCol = null;
			}

			// For now, operate on exactly one column
			List<String> affectedColumns = Lists.newArrayList(parameter.inCol);
			// If the input or the target output column is already computed in the current query
			// level, the query is wrapped in a subquery first, so the truncation applies to that
			// earlier result.
			boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
			if (StringUtils.isNotBlank(parameter.outCol)) {
				needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.outCol);
			}
			if (needsSubquery) {
				input = input.makeSubquery();
			}

			for (String column : affectedColumns) {
				SchemaColumn inputSchemaColumn = input.getCurrentColumn(column);
				ExpressionBuilder col = input.col(inputSchemaColumn, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
				Type columnType = inputSchemaColumn.getType();
				ExpressionBuilder e;
				// The expression builder is chosen by stored column type: DATEONLY and
				// DATETIMENOTZ have their own truncation, and every other type uses the generic
				// dateTrunc.
				if(columnType == Type.DATEONLY) {
					e = col.dateonlyTrunc(parameter.datePart.name());
				} else if(columnType == Type.DATETIMENOTZ) {
					e = col.datetimenotzTrunc(parameter.datePart.name());
				} else {
					e = col.dateTrunc(parameter.datePart.name());
				}
				// The output column keeps a date-only or datetime-without-zone type, and is declared
				// as Type.DATE otherwise.
				Type outputType = (columnType == Type.DATEONLY || columnType == Type.DATETIMENOTZ) ? columnType : Type.DATE;
				// With a null outCol the input column is replaced; otherwise the new column is
				// added after it.
				input.addAfterOrReplaceColumn(inputSchemaColumn, e, outputType, parameter.outCol, false);
			}
			return input;
		}
	}

	/**
	 * init sets inCD and outCD, so it must run before processRow; outCD is the input column itself
	 * when in-place.
	 */
	private Column inCD;
	private Column outCD;
	private Parameter params;
	private DKUFormulaUtils formulaUtils = new DKUFormulaUtils();

	public DateTruncate(Parameter params) {
		this.params = params;
	}

	@Override
	public void init() throws Exception {
		this.inCD = getColumnFactory().column(params.inCol, Processor.ProcessorRole.INPUT_COLUMN);
		if (StringUtils.isNotBlank(params.outCol)) {
			outCD = getColumnFactory().columnAfter(params.inCol, params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
		} else {
			outCD = getColumnFactory().column(params.inCol, Processor.ProcessorRole.OUTPUT_COLUMN);
		}
	}

	@Override
	public void processRow(Row row) throws Exception {
		// Blank or missing values are skipped, so the output cell is left unwritten for that row.
		String rowVal = row.get(inCD);
		if (StringUtils.isNotBlank(rowVal)) {
			// Check input type 
			Object temporalRowVal;
			// Any runtime failure while parsing leaves the row unchanged instead of failing the
			// step.
			try {
				temporalRowVal = formulaUtils.asTemporal(rowVal);
			} catch (RuntimeException e) {
				// parsing error, just pass through
				return;
			}
			// A zoned value keeps its own zone during truncation and is written with
			// DateTime.toString, an ISO-8601 text including the offset.
			if(temporalRowVal instanceof DateTime) {
				DateTime result = DateTrunc.truncate((DateTime)temporalRowVal, toDateUnit(params.datePart));
				row.put(outCD, result.toString());
			} else if (temporalRowVal instanceof LocalDateTime) {
				// A zone-less value is pinned to UTC, which has no DST gaps, truncated, then
				// turned back into a local value. For example, 2021-03-14T10:45:12 with HOUR
				// becomes 10:00:00 on the same day, printed by the canonical zone-less formatter.
				DateTime converted = ((LocalDateTime)temporalRowVal).toDateTime(DateTimeZone.UTC);
				DateTime result = DateTrunc.truncate(converted, toDateUnit(params.datePart));
				row.put(outCD, DatetimeNoTz.CANONICAL_FORMATTER.print(result.toLocalDateTime()));
			} else if (temporalRowVal instanceof LocalDate) {
				// A date-only value has no time fields, so sub-day parts throw and the row fails.
				// For example, 2021-03-14 with MONTH becomes midnight UTC, truncates to 2021-03-01
				// and is written as "2021-03-01".
				if (params.datePart == DatePart.HOUR || params.datePart == DatePart.MINUTE || params.datePart == DatePart.SECOND) {
					throw new IllegalStateException("Unexpected date part: " + params.datePart);
				}
				DateTime converted = ((LocalDate)temporalRowVal).toDateTimeAtStartOfDay(DateTimeZone.UTC);
				DateTime result = DateTrunc.truncate(converted, toDateUnit(params.datePart));
				row.put(outCD, result.toLocalDate().toString());
			} else {
				throw new IllegalStateException("Unexpected date type: " + temporalRowVal.getClass().getCanonicalName());
			}
		}
	}

	/**
	 * Each row is written in processRow, so nothing is left to flush here.
	 */
	@Override
	public void postProcess() throws Exception {
	}

	/**
	 * Maps each DatePart to the DateTrunc unit of the same granularity.
	 */
	private static DateTrunc.DateUnit toDateUnit(DatePart datePart) {
		switch (datePart) {
		case YEAR: return DateTrunc.DateUnit.YEARS;
		case MONTH: return DateTrunc.DateUnit.MONTHS;
		case DAY: return DateTrunc.DateUnit.DAYS;
		case HOUR: return DateTrunc.DateUnit.HOURS;
		case MINUTE: return DateTrunc.DateUnit.MINUTES;
		case SECOND: return DateTrunc.DateUnit.SECONDS;
		default: throw new IllegalStateException("Unexpected date part: " + datePart);
		}
	}
}
