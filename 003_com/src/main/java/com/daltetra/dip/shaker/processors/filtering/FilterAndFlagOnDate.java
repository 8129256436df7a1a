/*
 * Tests each cell of a date column against one of three filter kinds: a fixed inclusive range, a
 * range computed relative to the current clock, or a list of date-part values. init must run
 * before matchCell. Depending on the filter type, it fills min and max, or it fills and sorts
 * partValues. matchCell reads each cell as a UTC DateTime, then hands it to matchCellRange or
 * matchCellPart. Two ProcessorMeta constants publish the same class as a filter step and as a flag
 * step. Both hand SQL translation to SqlFilterAndFlagOnDate, which works from the raw parameters
 * and not from init's state.
 */
package com.daltetra.dip.shaker.processors.filtering;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.DateRelativeFilterHelper;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SqlFilterAndFlagOnDate;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.ShortTimezoneList;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInterval;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FilterAndFlagOnDate extends FilterAndFlagProcessor implements Processor {
	
	private final Parameter parameters;
	private DateTimeFormatter isoFormatter;
	/**
	 * Inclusive bounds. A null bound leaves that side open. They are set only for RANGE, or for
	 * RELATIVE with an effective option; otherwise both stay null and matchCellRange accepts every
	 * parsed date.
	 */
	private DateTime min;
	private DateTime max;
	
	/**
	 * Becomes true for any non-blank value, even one that then fails to parse. A list holding only
	 * unparsable values therefore leaves partValues empty, and every dated cell then fails the
	 * part filter.
	 */
	private boolean hasPartValues;
	/**
	 * Chooses which branch init and matchCell take; the labels feed the "Filter on" select in
	 * describe.
	 */
	public enum DateFilterType implements Labelled {
		RANGE {
			public String getLabel() {
				return "Date Range";
			}
		},
		RELATIVE {
			public String getLabel() {
				return "Relative Range";
			}	
		},
		PART {
			public String getLabel() {
				return "Date Part";
			}
		};
	}
	
	/**
	 * Used here only to list the choices of the "part" select. The stored parameter is a
	 * ChartFilter.DateFilterPart, and matchCellPart matches on that enum's cases.
	 */
	public enum DatePart implements Labelled {
		YEAR {
			public String getLabel() {
				return "Year";
			}
		},
		QUARTER_OF_YEAR {
			public String getLabel() {
				return "Quarter of year";
			}
		},
		WEEK_OF_YEAR {
			public String getLabel() {
				return "Week of year";
			}
		},
		MONTH_OF_YEAR {
			public String getLabel() {
				return "Month of year";
			}
		},
		DAY_OF_MONTH {
			public String getLabel() {
				return "Day of month";
			}
		},
		DAY_OF_WEEK {
			public String getLabel() {
				return "Day of week";
			}
		},
		HOUR_OF_DAY {
			public String getLabel() {
				return "Hour of day";
			}
		},
		INDIVIDUAL {
			public String getLabel() {
				return "Individual";
			}
		};
		
	}
	/**
	 * For INDIVIDUAL this holds UTC-midnight epoch millis; for the other parts it holds plain
	 * numbers. It is sorted at the end of init, so binarySearchContains can rely on the order;
	 * duplicates are kept and do no harm.
	 */
	private final List<Long> partValues = new ArrayList<Long>();
	
	/**
	 * Both meanings turn cell text into epoch millis and return Long.MAX_VALUE when the text does
	 * not fit. The date-only one serves only to tell whether the cell lacks a time part.
	 */
	AnyTemporal temporalMeaning = new AnyTemporal();
	DateOnly dateOnlyMeaning = new DateOnly();
	
	/**
	 * When set, this replaces the system clock as the "now" for RELATIVE intervals.
	 */
	@VisibleForTesting
	DateTime nowForTests;
	
	@Override
	public void init() throws Exception {
		super.init();
		isoFormatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
		
		// A blank bound becomes null, which makes an open-ended range. Bounds without an offset
		// are read in the chosen timezone.
		if (parameters.filterType ==DateFilterType.RANGE) {
			try {
				min = parseTimestamp(parameters.min, parameters.timezone_id);
				max = parseTimestamp(parameters.max, parameters.timezone_id);
			} catch (IllegalArgumentException e) {
				// Joda's forID also throws IllegalArgumentException for an unknown timezone id, so
				// a bad timezone ends up here too.
				throw new IllegalArgumentException("Specified date bounds could not be parsed.", e);
			}
		} else if (parameters.filterType == DateFilterType.PART) {
			for (String partValue : parameters.values) {
				if (StringUtils.isNotBlank(partValue)) {
					hasPartValues = true;
					try {
						// An INDIVIDUAL value is a yyyy-MM-dd date. Appending T00:00:00.000Z
						// parses it as UTC midnight, which is the form the cell is truncated to in
						// matchCellPart. Other parts parse as integers, e.g. "3" becomes 3L.
						if (parameters.part == ChartFilter.DateFilterPart.INDIVIDUAL)
							partValues.add(new DateTime(partValue + "T00:00:00.000Z").getMillis()); 
						else
							partValues.add((long)Integer.parseInt(partValue));
						
					} catch (IllegalArgumentException e) {
						// NumberFormatException is an IllegalArgumentException, so non-numeric
						// values are dropped here without failing init.
						continue;
					}
				}
			}
			// Collections.binarySearch gives undefined answers on an unsorted list.
			Collections.sort(partValues);
		} else if (parameters.filterType == DateFilterType.RELATIVE && parameters.option != null && parameters.option.isEffective()) {
			// The interval is fixed once, at init, from the clock at that moment, in UTC as the
			// cells are read. Its end is already the last millisecond of the period. Rows seen
			// later in the same run still use that interval.
			ReadableInterval interval = DateRelativeFilterHelper.computeInterval(parameters.part, parameters.option, nowForTests != null ? nowForTests : DateTime.now(DateTimeZone.UTC));
			min = interval.getStart();
			max = interval.getEnd();
		}
	}
	
	/**
	 * No parsing happens here; min, max and partValues stay empty until init runs.
	 */
	public FilterAndFlagOnDate(Parameter parameters) {
		this.parameters = parameters;
	}
	
	
	@Override
	public FilterAndFlagProcessor.FilterAndFlagParams getParams() {
		return parameters;
	}
	
	/**
	 * Holds no resources, so there is nothing to do after the rows are processed.
	 */
	@Override
	public void postProcess() throws Exception {
		
	}
	
	
	/**
	 * Step configuration read as public fields. min and max are ISO-8601 strings, and timezone_id
	 * affects only the parsing of those RANGE bounds. values and part apply only to PART, and
	 * option applies only to RELATIVE.
	 */
	public static class Parameter extends FilterAndFlagProcessor.FilterAndFlagParams implements StepParams {
		private static final long serialVersionUID = -1L;
		
		public DateFilterType filterType;
		public String min;
		public String max;
		public String timezone_id;
		/**
		 * Returned as is for blank cells, whatever the filter type, before any parsing.
		 */
		public boolean includeEmptyValues;
		
		public ChartFilter.DateFilterPart part;
		public List<String> values = new ArrayList<String>();
		
		public ChartFilter.DateRelativeOption option;
		
	}

	@Override
	public boolean matchCell(Row row, Column column) {
		String val = row.get(column);
		if (StringUtils.isBlank(val))
			return parameters.includeEmptyValues;
		
		DateTime date;
		boolean dateIsDateOnly;
		try {
			long ts = temporalMeaning.msSinceEpoch(val);
			// A Long.MAX_VALUE result means the text is not a recognised date, so the cell counts
			// as out of range.
			if (ts == Long.MAX_VALUE)
				return false;
			// Every part is extracted in UTC. A time of 23:30 at offset -02:00 is 01:30 UTC the
			// next day, so it counts as hour 1 of that day.
			date = new DateTime(ts).withZone(DateTimeZone.UTC);
			dateIsDateOnly = dateOnlyMeaning.msSinceEpoch(val) != Long.MAX_VALUE;
		} catch (IllegalArgumentException e) {
			return false;
		}
		// RELATIVE shares the range test because init already turned its option into min and max.
		switch(parameters.filterType) {
		case RANGE:
		case RELATIVE:
			return matchCellRange(date);
		case PART:
			return matchCellPart(date, dateIsDateOnly);
		default: throw new IllegalArgumentException("The filter type is not valid");
		}
	}
	
	/**
	 * Both ends are inclusive. A date equal to min or to max matches, and anything strictly
	 * between them matches as well.
	 */
	private boolean matchCellRange(DateTime date) {
		if (min == null && max == null)
			return true;
		if (min == null)
			return date.isBefore(max) || date.isEqual(max);
		if (max == null)
			return date.isAfter(min) || date.isEqual(min);
		
		return date.isEqual(max) || date.isEqual(min) ||(date.isBefore(max) && date.isAfter(min));
	}
	
	
	/**
	 * With no non-blank part values configured, every parsed date matches.
	 */
	private boolean matchCellPart(DateTime date, boolean dateIsDateOnly) {
		if (!hasPartValues)
			return true;
		
		switch(parameters.part) {
		case YEAR:
			return binarySearchContains(partValues, date.getYear());
		case DAY_OF_MONTH:
			return binarySearchContains(partValues, date.getDayOfMonth());
		case DAY_OF_WEEK:
			// Joda numbers days of the week from 1 for Monday to 7 for Sunday, so the values must
			// use that scale.
			return binarySearchContains(partValues, date.getDayOfWeek());
		case HOUR_OF_DAY:
			// A date-only cell has no real hour, so it never matches an hour filter, not even for
			// hour 0.
			if (dateIsDateOnly)
				return false;
			return binarySearchContains(partValues, date.getHourOfDay());
		case MONTH_OF_YEAR:
			return binarySearchContains(partValues, date.getMonthOfYear());
		case QUARTER_OF_YEAR:
			// Maps months 1 to 12 onto quarters 1 to 4. For example, month 5 gives 1 + 4/3 = 2.
			return binarySearchContains(partValues, 1 + (date.getMonthOfYear()-1) / 3);
		case WEEK_OF_YEAR:
			// This is the ISO week of the weekyear, so days near New Year can fall in week 52 or
			// 53 of the previous weekyear, or in week 1 of the next.
			return binarySearchContains(partValues, date.getWeekOfWeekyear());
		case INDIVIDUAL:
			// Truncates to UTC midnight so the millis equal the stored INDIVIDUAL values, whatever
			// the time of day.
			date = date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
			return binarySearchContains(partValues, date.getMillis());
		default:
			break;
		}
		// Any part value without a case here lets every date match.
		return true; 
	}
	
	/**
	 * Translates the step into SQL by handing the untouched Parameter to SqlFilterAndFlagOnDate.
	 * It never sees the min, max or partValues that init computes.
	 */
	private static class SQLTranslator implements ProcessorSQLTranslator {

		private final Parameter parameter;

		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
			return new SqlFilterAndFlagOnDate(input, parameter).apply();
		}

	}
	
	
	/**
	 * Publishes the class as a filter step. Apart from its names, help text and description, it
	 * differs from META_FLAG only in passing mode "FILTER" to withFilterAndFlagMode.
	 */
	public static final ProcessorMeta<FilterAndFlagOnDate, Parameter> META_FILTER = 
			new FilterProcessorMeta<FilterAndFlagOnDate, Parameter>(){
		
		public String getName() {
			return "FilterOnDate";
		}
		public String getDocPage() {
			return "filter-on-date";
		}
		
		public Category getCategory() {
			return Category.FILTER;
		}
		
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.FILTER, ProcessorTag.DATE);
		}
		
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.FILTER.HELP", 
					"Filter rows from the dataset using a date filter defined by a fixed date range, a relative date range, or a matching date part. Alternatively, clear content from matching cells rather than filter the rows. "
					+ "\n\n# Options"
					+ "\n\n**Action**"
					+ "\n\nSelect the action to perform on matching (in range) rows or cells: "
					+ "\n\n* Keep matching rows only"
					+ "\n\n* Remove matching rows"
					+ "\n\n* Clear content of matching cells"
					+ "\n\n* Clear content of non-matching cells"
					+ "\n\n**Date column**"
					+ "\n\nColumn containing data in ISO-8601 format. Use a Prepare step to parse the data into this format if it isn’t already. If the column does not contain a valid date for a row, this row is considered out of range. "
					+ "\n\n**Filter on** "
					+ "\n\nChoose how to define the date filter:"
					+ "\n\n* **Date range:** Use a fixed date range. The lower/upper boundaries are inclusive. If the lower bound is empty, all dates before the upper bound will match, and vice versa."
					+ "\n\n* **Relative range:** Use a relative date range and time window (last N, next N, until now). The range is calculated relative to the current date and chosen date part. It will update itself over time. "
					+ "\n\n* **Date part:** Filter on date part falling within values in a list."
					+ "");
		}

		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withCustomForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.FILTER.DESCRIPTION", actionVerb("Filter") + " rows/cells on date"))
					.withParam(ParamDesc.advancedSelect("filterType", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.FILTER_TYPE","Filter on"), "", DateFilterType.class).withDefaultValue("RANGE"))
					.withParam(ParamDesc.advancedSelect("part", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.PART","Date part"), "", DatePart.class).withMandatory(false).withDefaultValue("YEAR")).withHiddenDescription("date")
					.withParam(ParamDesc.advancedSelect("timezone_id", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.TIMEZONE","Timezone"), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.TIMEZONE","Timezone"), timezoneIDs, timezoneNames).withDefaultValue("UTC").withCanBeEmpty(false))
					.withFilterAndFlagMode("FILTER");
		}
		
		@Override
		public FilterAndFlagOnDate build(Parameter parameter) {
			return new FilterAndFlagOnDate(parameter);
		}
		
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// Reports SQL translation as available, whatever the parameters or dialect.
			return new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
		}
		
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameterize, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			// The cast assumes the step params are this class's Parameter; any other type throws
			// ClassCastException.
			return new SQLTranslator((Parameter)parameterize);
		}
	};
	
	
	/**
	 * Publishes the same processor as a flag step, with mode "FLAG"; matching works exactly as in
	 * the filter step.
	 */
	public static final ProcessorMeta<FilterAndFlagOnDate, Parameter> META_FLAG = 
			new FlagProcessorMeta<FilterAndFlagOnDate, Parameter>(){
		
		public String getName() {
			return "FlagOnDate";
		}
		public String getDocPage() {
			return "flag-on-date";
		}
		
		public Category getCategory() {
			return Category.FILTER;
		}
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.FILTER, ProcessorTag.DATE);
		}
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.FLAG.HELP", 
					"This processor flags rows for which a date is within a date range, a relative range, or matching a date part."
					+ "\n\nThe boundaries are inclusive. If the lower bound is left empty, all dates before the upper bound are filtered, and vice-versa. If the column does not contain a valid date for a row, this row is considered as being out of the range. The provided timezone will be used to filter dates."
					+ "\n\n"
					+ "\n\nShould only be used on columns with meaning 'Date', ie. parsed dates."
					+ "\n\nThis processor creates a new column, containing '1' when date matches, nothing else."
					+ "\n\n# Columns selection"
					+ "\n\nThis processor can check its matching condition on multiple columns:\n"
					+ "\n* A single colum\n* An explicit list of columns\n* All columns matching a given pattern\n* All columns\n"
					+ "\nYou can select whether the row will be considered as matching if:\n"
					+ "\n* All columns are matching\n* Or, at least one column is matching\n\n"
					+ "");
		}
		
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withCustomForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.FLAG.DESCRIPTION", actionVerb("Flag") + " rows/cells on date"))
			.withParam(ParamDesc.advancedSelect("filterType", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.FILTER_TYPE","Filter on"), "", DateFilterType.class).withDefaultValue("RANGE"))
			.withParam(ParamDesc.advancedSelect("part", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.PART","Date part"), "", DatePart.class).withMandatory(false).withDefaultValue("YEAR")).withHiddenDescription("date")
			.withParam(ParamDesc.advancedSelect("timezone_id", translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.TIMEZONE","Timezone"), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnDate.DESCRIPTION.TIMEZONE","Timezone"), timezoneIDs, timezoneNames).withDefaultValue("UTC").withCanBeEmpty(false))
			.withFilterAndFlagMode("FLAG");
		}
		
		@Override
		public FilterAndFlagOnDate build(Parameter parameter) {
			return new FilterAndFlagOnDate(parameter);
		}
		
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			return new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
		}
		
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameterize, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter)parameterize);
		}
	};
	
	
	/**
	 * Returns null for a blank timestamp, which init treats as an open bound. A blank timezone id
	 * falls back to UTC. The parsed instant is returned in the chosen zone, which does not change
	 * how it compares with the cell dates.
	 */
	private static DateTime parseTimestamp(String timestamp, String timezoneId) {
		if (StringUtils.isBlank(timestamp))
			return null;
		DateTimeZone tz = (StringUtils.isBlank(timezoneId)) ? DateTimeZone.UTC : DateTimeZone.forID(timezoneId);
		DateTimeFormatter tzFormatter = ISODateTimeFormat.dateTimeParser().withZone(tz);
		return tzFormatter.parseDateTime(timestamp);
	}
	
	/**
	 * The list must be sorted ascending. Int parts such as year are widened to long before the
	 * search.
	 */
	private static boolean binarySearchContains(List<Long> collection, long value) {
		return Collections.binarySearch(collection, value) >= 0;
	}

	/**
	 * Both arrays are built by the same call, so the timezone select shows each id as its own
	 * display name.
	 */
	protected static final String[] timezoneIDs = ShortTimezoneList.concatTo("UTC");
	protected static final String[] timezoneNames = ShortTimezoneList.concatTo("UTC");
}
