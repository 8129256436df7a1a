/*
 * Converts text cells in the chosen columns into standard date strings by trying a user-supplied
 * list of date patterns in order until one matches. The META object describes the step, reports
 * whether it can run natively on Spark or be translated to SQL, and builds either a row-by-row
 * DateParser or a SQLTranslator that emits one try-parse expression per pattern. For row
 * processing, init must run before processRowForColumns: it creates the optional output column,
 * compiles one Joda-Time formatter per non-blank pattern, and prepares the timezone helper that
 * supplies each row's zone. A cell that matches no pattern is cleared, and its failure messages
 * become bad-date warnings.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.DateTimeFormatterFix;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.services.smartdate.DateFormatGuesser;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.SQLCapability;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.LimitFilter;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.MutableDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DateParser extends AppliesToProcessor implements ProcessorWithResourceFiles {
	public static class Parameter extends AppliesToParams {
		private static final long serialVersionUID = -1L;

		public String outCol;
		
		public Language lang = Language.en_US;
		/**
		 * Besides fixed zone ids, the values "extract_from_ip" and "extract_from_column" are
		 * checked in getCapabilities; both are passed with timezone_src to the timezone helper in
		 * init.
		 */
		public String timezone_id = "UTC";
		public String timezone_src;
		/**
		 * Only the type is used: DATEONLY prints the date part, DATETIMENOTZ prints a local
		 * date-time, and any other type prints the full UTC ISO form.
		 */
		public SchemaColumn outType = new SchemaColumn("out", Type.DATE);
		
		public List<String> formats;

		/**
		 * Returns a new list on every call, so callers cannot change formats through it; a null
		 * list gives an empty one, and blank entries are dropped, e.g. ["yyyy-MM-dd", " ", ""]
		 * gives ["yyyy-MM-dd"].
		 */
		public List<String> getValidFormats() {
			return formats == null ? new ArrayList<>() : formats.stream()
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toList());
		}
	}

	public static final ProcessorMeta<DateParser, Parameter> META = new AppliesToProcessorMeta<DateParser, Parameter>() {
		@Override
		public String getName() { return "DateParser"; }

		@Override
		public String getDocPage() {
			return "date-parser";
		}
		
		@Override
		public Category getCategory() {
			return Category.DATE;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.DATE);
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public String getHelp(String l) {
			return translate(l, "SHAKER.PROCESSOR.DateParser.HELP", "\nParse strings containing dates in any format into the standard ISO 8601 format (*yyyy-MM-ddTHH:mm:ss.SSSZ*) to work with them in DSS. Use Smart Dates to get semi-automatic date parsing with the assistance of DSS. \n\n# Options\n\n"
					+ "**Column**\n\nApply date parsing to the following: \n\n* A single column\n\n* An explicit list of columns\n\n* All columns matching a regex pattern\n\n* All columns\n\n"
					+ "**Output column**\n\nLeave blank to parse data in-place or create a separate output column.\n\n"
					+ "**Input date format(s)**\n\nOpen **Find with Smart Date** to get semi-automatic date parsing with the help of DSS. Otherwise, specify the format of your inputs column(s) using the <a target=\"_blank\" href=\"http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html\">Java syntax for date specifiers</a>. \n\n<u>*Note*</u>\n"
					+ "Common patterns include y (year), M (month in year), w (week in year), d (day in month), E (day name in week), a (am/pm marker), H (hour in day 0-24), h (hour in am/pm 1-12), m (minute in hour), s (second in minute), S (millisecond), Z (time zone).\n\n"
					+ "**Locale**\n\nTranslate date information in locale format (like \u2018mercredi\u2019 or \u2018janvier\u2019 in French). \n\n"
					+ "**Timezone**\n\nProvide details on the time zone, if needed. Options include using a TZ column, an IP column, or specifying a timezone from the dropdown. UTC is the default. \n\n"
					+ "# Related resources\n\nFor more information on managing dates with Daltetra DSS, please see the <a target=\"_blank\" href=\"https://doc.daltetra.com/dss/latest/preparation/dates.html\">reference documentation</a>. If you prefer a hands-on approach, check out this "
					+ "<a target=\"_blank\" href=\"https://knowledge.daltetra.com/latest/courses/basics/prepare-data/concept-date-handling.html\">brief tutorial</a> on parsing dates with DSS.\n\n"
					);
		}

		@Override
		public ProcessorDesc describe(String l) {
			ProcessorDesc desc = new ProcessorDesc(getName(), translate(l, "SHAKER.PROCESSOR.DateParser.DESCRIPTION", actionVerb("Parse") + " to standard date format"), false)
					.withParam("outCol", "string", false, true, translate(l, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"))
					.withParam(new ParamDesc("formats", "list").withMandatory(true).withLabel(translate(l, "SHAKER.PROCESSOR.DateParser.DESCRIPTION.DATE_FORMATS", "Date format(s)")).withCanBeEmpty(false))
					.withParam(ParamDesc.advancedSelect("lang", translate(l, "SHAKER.PROCESSOR.DateParser.DESCRIPTION.LANG", "Locale"), "", Language.class).withDefaultValue(Language.en_US.getLabel()));
			// The timezone parameters come after the locale and before outType, so they appear in
			// that order in the description.
			desc = TimezonableProcessor.appendTimezoneParams(l, desc);
			desc.withParam("outType", "string", false, false, translate(l, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_TYPE", "Output Type"));
			return desc;
		}

		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// Spark support fails only for the IP-derived timezone. SQL support needs a fixed
			// timezone, a locale other than auto, a TRY_PARSE operator in the dialect, and every
			// valid format accepted by the dialect; these checks run in that order, and the first
			// that fails gives the reason.
			Parameter p = (Parameter) params;
			ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
			if ("extract_from_ip".equals(p.timezone_id)) {
				ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Only fixed or column timezone is supported");
			} else {
				ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
			}
			if ("extract_from_ip".equals(p.timezone_id) || "extract_from_column".equals(p.timezone_id)) {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Only fixed timezone is supported");
			} else if (p.lang == Language.auto) {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "'Translate automatically' locale is not supported");
			} else if (dialect.getOperator(QueryUtils.OperatorType.TRY_PARSE) == null) {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Parsing string to date is not available");
			} else {
				// Each rejected format is listed with the dialect's reason, e.g. formats
				// ["yyyy-MM-dd", "EEE"] with only the second rejected give "Cannot handle formats
				// : EEE (reason)".
				List<String> undoableFormats = Lists.newArrayList();
				for (String format : p.getValidFormats()) {
					SQLCapability capability = dialect.canFormatDate(format, true);
					if (!capability.capable) {
						undoableFormats.add(format + " (" + capability.reason + ")");
					}
				}
				if (!undoableFormats.isEmpty()) {
					ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot handle formats : " + Joiner.on(", ").join(undoableFormats));
				} else {
					ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
				}
			}
			return ret;
		}

		@Override
		public Object selfReport(Parameter parameter) {
			JsonObject out = AppliesToProcessor.selfReport(parameter);
			// The output column is dropped from the report built from the common applies-to
			// parameters.
			out.remove("outCol");
			return out;
		}

		@Override
		public DateParser build(Parameter parameter) {
			return new DateParser(parameter);
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.time.DateParserNS";
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter) parameter);
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			Parameter dateParserParam = (Parameter) pss.params;
			RecipeLineage updatedRecipeLineage = new RecipeLineage();

			// Each dataset pair's lineage is recomputed from its previous lineage and stored under
			// the same pair key in a new RecipeLineage, which is returned.
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = super.getUpdatedDatasetPairLineage(
						dateParserParam,
						previousDatasetPairLineage,
						dateParserParam.outCol,
						RelationDirection.TO,
						false
				);
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});

			return updatedRecipeLineage;
		}
	};

	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter parameter;
		private final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public SQLQueryWithSchema translate(ProcessorSQLTranslateParams translateParams) {
			SQLQueryWithSchema input = translateParams.input;
			// With no usable formats the input query is returned unchanged.
			if (parameter.getValidFormats().isEmpty()) {
				return input;
			}
			// An output column only applies to a single input column with a different name;
			// otherwise it is cleared on the shared parameter object, which makes the step replace
			// the input columns in place.
			if (parameter.appliesTo != AppliesTo.SINGLE_COLUMN || StringUtils.equals(parameter.columns.get(0), parameter.outCol)) {
				parameter.outCol = null;
			}
			List<String> affectedColumns = input.getAppliesToColumns(parameter);
			boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
			if (StringUtils.isNotBlank(parameter.outCol)) {
				needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.outCol);
			}
			// A subquery is used when an affected or output column was already created or modified
			// at the current query level.
			if (needsSubquery) {
				input = input.makeSubquery();
			}

			Locale locale = parameter.lang.toLocale();
			for (String format : parameter.getValidFormats()) {
				if (!input.getDialect().canFormatDate(format, true).capable) {
					throw new IllegalArgumentException("Cannot handle format '" + format + "'");
				}
			}
			if (input.getDialect().getOperator(QueryUtils.OperatorType.TRY_PARSE) == null) {
				throw new IllegalArgumentException("Cannot handle parse dates in " + input.getDialect().getId());
			}

			for (String column : affectedColumns) {
				SchemaColumn inputSchemaColumn = input.getCurrentColumn(column);
				ExpressionBuilder col = input.col(inputSchemaColumn, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
				List<ExpressionBuilder> ebs = Lists.newArrayList();
				// One try-parse expression per format, each given the output type, the pattern,
				// the locale and the timezone id.
				for (String format : parameter.getValidFormats()) {
					ebs.add(col.tryParse(ebf.cst(parameter.outType.getType()),
							ebf.cst(format), ebf.cst(locale), ebf.cst(parameter.timezone_id)));
				}
				ExpressionBuilder e;
				// Several formats are combined with coalesce so the first non-null parse wins,
				// matching the first-match order of row processing; formats [A, B] give
				// coalesce(tryParse(A), tryParse(B)).
				if (ebs.size() == 1) {
					e = ebs.get(0);
				} else {
					e = ebf.coalesce(ebs.toArray(new ExpressionBuilder[0]));
				}
				
				// With outCol null the input column is replaced; otherwise the result is added
				// after it under outCol.
				input.addAfterOrReplaceColumn(inputSchemaColumn, e, parameter.outType.getType(), parameter.outCol, false);
			}
			return input;
		}
	}

	private Parameter params;

	public DateParser(Parameter params) {
		this.params = params;
	}

	@Override
	public void init() throws Exception {
		super.init();

		// outCD stays null unless a single column has a non-blank output name; a null outCD means
		// processRowForColumns writes in place.
		if (StringUtils.isNotBlank(params.outCol) && params.appliesTo == AppliesTo.SINGLE_COLUMN) {
			outCD = getColumnFactory().columnAfter(params.columns.get(0), params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
		}

		// Formatters are compiled once here with the step's locale; processRowForColumns later
		// swaps in zoned copies.
		dateFormats = new ArrayList<>();
		for (String fmt : params.getValidFormats()) {
			dateFormats.add(new FormatAndPattern(fmt, getFormatJoda(fmt, params.lang)));
		}
		
		// The column factory is handed to the helper before its timezone parameters are set.
		timezoneHelper.setColumnFactory(cf);
		timezoneHelper.initTimezonableWithParams(params.timezone_id, params.timezone_src);
	}

	private static DateTimeFormatterFix getFormatJoda(String format, Language lang){
		return DateTimeFormatterFix.forPattern(format).withLocale(lang.toLocale());
	}

	/**
	 * Throws IllegalArgumentException on a blank pattern. The calendar uses Monday as first day of
	 * week and needs 4 days in the first week, the ISO-8601 week rule, which affects week-of-year
	 * fields.
	 */
	public static SimpleDateFormat getFormat(String format, Language lang) throws IllegalArgumentException {
		if (StringUtils.isBlank(format))
			throw new IllegalArgumentException("Date format cannot be empty");
		SimpleDateFormat sdf = new SimpleDateFormat(format, lang.toLocale());
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		sdf.setCalendar(calendar);
		return sdf;
	}

	private Column outCD;
	private List<FormatAndPattern> dateFormats;

	/**
	 * Pairs the raw pattern, kept for error messages, with its formatter, which is replaced by a
	 * zoned copy when a row's timezone changes.
	 */
	private static class FormatAndPattern {
		private String pattern;
		private DateTimeFormatterFix format;

		FormatAndPattern(String pattern, DateTimeFormatterFix format) {
			this.pattern = pattern;
			this.format = format;
		}
	}

	/**
	 * Prints yyyy-MM-dd'T'HH:mm:ss.SSS followed by the UTC offset; the date-only output takes its
	 * first 10 characters, the yyyy-MM-dd part.
	 */
	DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

	
	/**
	 * Used only for timezone lookup and resource files; its row hooks do nothing, and
	 * setColumnFactory stores the factory that init passes in.
	 */
	private TimezonableProcessor timezoneHelper = new TimezonableProcessor() {
		@Override
		public void init() throws Exception {}
		@Override
		public void processRow(Row row) throws Exception {}
		@Override
		public void postProcess() throws Exception {}
		@Override
		public void setColumnFactory(ColumnFactory cf) {
			this.cf = cf;
		}
	};

	
	/**
	 * Resource files are delegated to the timezone helper, which is the part that declares them.
	 */
	@Override
	public void setRequiredFiles(Map<String, File> requiredFiles) {
		timezoneHelper.setRequiredFiles(requiredFiles);
	}
	
	@Override
	public Map<String, File> gatherRequirements() {
		return timezoneHelper.gatherRequirements();
	}

	@Override
	public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
		for (Column cd : columns) {
			String cellValue = row.get(cd);
			if (cellValue == null || cellValue.length() == 0) {
				continue;
			}
			List<String> errors = new ArrayList<>();
			String parsed = null;
			for (int i = 0; i < dateFormats.size() && parsed == null; ++i) {
				FormatAndPattern formatAndPattern = dateFormats.get(i);  
				String format = formatAndPattern.pattern;
				String processedValue = cellValue;
				// With the auto locale, month and day names are translated only for patterns with
				// MMM or EEE; otherwise the value is lowercased with the step's locale.
				if (params.lang.equals(Language.auto) && (format.contains("MMM") || format.contains("EEE"))) {
					processedValue = DateFormatGuesser.translateMonthAndDay(processedValue);
				} else {
					processedValue = processedValue.toLowerCase(params.lang.toLocale());
				}
				try {
					// When the row has no timezone nothing is parsed and no message is recorded,
					// so the cell is cleared without a warning.
					DateTimeZone tz = timezoneHelper.getTimezone(row);
					if (tz != null) { // no timezone available for this row: skip parsing
						DateTimeFormatterFix dateFormat = formatAndPattern.format;
						// The zoned formatter is written back into the shared FormatAndPattern, so
						// later rows with the same zone object reuse it instead of creating a new
						// one.
						if (dateFormat.getZone() != tz) { // reuse the formatter while the timezone stays the same
							dateFormat = dateFormat.withZone(tz);
							formatAndPattern.format = dateFormat; // update
						}
						// Parsing writes into an instant that starts at epoch in UTC.
						MutableDateTime d = new MutableDateTime(0L, DateTimeZone.UTC);
						// A positive result is the position after the parsed text and counts as
						// success even if characters remain after it; zero or a negative result is
						// a failure.
						int ret = dateFormat.parseInto(d, processedValue, 0);
						if (ret > 0) {
							if (params.outType.getType() == Type.DATEONLY) {
								parsed = isoFormatter.print(d).substring(0, 10);
							} else if (params.outType.getType() == Type.DATETIMENOTZ) {
								parsed = DatetimeNoTz.CANONICAL_FORMATTER.print(d.toDateTime().toLocalDateTime());
							} else {
								parsed = isoFormatter.print(d);
							}
						} else if (ret == 0) {
							errors.add(String.format("Failed to parse '%s' using format '%s'", processedValue, format));
						} else {
							// A negative result is the bitwise complement of the failure position,
							// e.g. ret = -4 gives position 3.
							int pos = ~ret;
							errors.add(String.format("Failed to parse '%s' using format '%s', at position %d", processedValue, format, pos));
						}
					}
				} catch (Exception e) {
					String error = String.format("Failed to parse '%s' using format '%s': %s", processedValue, format, e.getMessage());
					errors.add(error);
				}
			}

			// Success writes to the output column when there is one, otherwise over the input
			// cell.
			if (parsed != null) {
				if (outCD != null) {
					row.put(outCD, parsed);
				}
				else {
					row.put(cd, parsed);
				}
			}
			else {
				// On failure the output cell is deleted, or the input cell is set to null for
				// in-place parsing, and then every collected message is added as a warning.
				if (outCD != null) {
					row.delete(outCD);
				}
				else {
					row.put(cd, null);
				}
				for (String err : errors) {
					warningsContext.addWarning(WarningsContext.WarningType.SHAKER_BAD_DATE, err, logger);
				}
			}
		}
	}

	@Override
	public void postProcess() throws Exception {
	}

	@Override
	public Parameter getParams() {
		return params;
	}
	
	/**
	 * The filter passes at most 5 messages from this logger.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.shaker.date").addFilter(LimitFilter.withLimit(5));
}
