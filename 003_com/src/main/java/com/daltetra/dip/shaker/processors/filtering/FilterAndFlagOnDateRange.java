/*
 * Tests, cell by cell, whether a date value falls within an inclusive range whose bounds come from
 * step parameters. The same test is exposed under two processor registrations, one that filters
 * and one that flags. init parses the bounds once in the chosen timezone and must run before
 * matchCell, which parses each cell and compares the instants. Either bound may be absent, but not
 * both. What happens to matching rows or cells is decided by the inherited FilterAndFlagProcessor
 * machinery.
 */
package com.daltetra.dip.shaker.processors.filtering;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Sets;

import java.util.Set;

public class FilterAndFlagOnDateRange extends FilterAndFlagProcessor implements Processor {

	private Parameter parameters;
	
	/**
	 * Parses cell values; a value written without an offset is read as UTC.
	 */
	private DateTimeFormatter isoFormatter;
	
	/**
	 * Parses the bounds; a bound without an offset is read in the parameter timezone, so midnight
	 * in a zone one hour ahead of UTC becomes 23:00 UTC of the previous day.
	 */
	private DateTimeFormatter tzFormatter;
	
	/**
	 * Null means there is no lower limit; it is set only by init.
	 */
	private DateTime min;
	
	/**
	 * Null means there is no upper limit; it is set only by init.
	 */
	private DateTime max;

	@Override
	public void init() throws Exception {
		super.init();
		
		// An unknown timezone ID makes Joda throw here, outside the try below, so that error keeps
		// its own message.
		DateTimeZone tz = DateTimeZone.forID(parameters.timezone_id);
		isoFormatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
		tzFormatter = ISODateTimeFormat.dateTimeParser().withZone(tz);
		
		// A parse failure of either bound is replaced by one generic message, and the original
		// exception is not attached as the cause.
		try {
			if (parameters.min != null && !parameters.min.isEmpty()) {
				min = tzFormatter.parseDateTime(parameters.min);
			}
			if (parameters.max != null && !parameters.max.isEmpty()) {
				max = tzFormatter.parseDateTime(parameters.max);
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Specified date bounds could not be parsed.");
		}
		// Null and empty bounds are both left null, so two blank bounds are rejected here.
		if (max == null && min == null) {
			throw new IllegalArgumentException("Should input at least one date !");
		}
	}
	
	/**
	 * Only stores the parameters; all parsing waits for init.
	 */
	public FilterAndFlagOnDateRange(Parameter parameters) {
		this.parameters = parameters;
	}
	

	@Override
	public FilterAndFlagParams getParams() {
		return parameters;
	}	

	@Override
	public boolean matchCell(Row row, Column column) throws Exception {
		DateTime date;
		String val = row.get(column);
		// Missing and unparseable values count as out of range, so they return false rather than
		// throwing.
		if (val == null || val.isEmpty()) {
			return false;
		}
		try {
			date = isoFormatter.parseDateTime(val);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// init guarantees at least one bound, so max is non-null in this branch.
		if (min == null) {
			return date.isBefore(max) || date.isEqual(max);
		} else if(max == null) {
			return date.isAfter(min) || date.isEqual(min);
		} else {
			// Both bounds are inclusive; if min is later than max, no value can be both before max
			// and after min, so only a value equal to one of the bounds matches.
			return date.isEqual(max) || date.isEqual(min) || (date.isBefore(max) && date.isAfter(min));
		}

	}


	@Override
	public void postProcess() throws Exception {
		// Nothing to do presently
	}
	
	/**
	 * min and max are ISO-style date strings, where null or empty leaves that side open;
	 * timezone_id names the zone in which offset-less bounds are read.
	 */
	public static class Parameter extends FilterAndFlagParams implements StepParams {
		private static final long serialVersionUID = -1L;
		String min;
		String max;
		String timezone_id;
	}
	
	/**
	 * Filter-mode registration; it builds the same class as META_FLAG and differs in name, doc
	 * page, help text, the parameter order in the form and the FILTER mode.
	 */
	public static final ProcessorMeta<FilterAndFlagOnDateRange, Parameter> META_FILTER = 
			new ProcessorMeta<FilterAndFlagOnDateRange, Parameter>(){
		
		@Override
		public String getName() {
			return "FilterOnDateRange";
		}
		
		@Override
		public String getDocPage() {
			return "filter-on-date";
		}
		
		@Override
		public Category getCategory() {
			return Category.FILTER;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.FILTER, ProcessorTag.DATE);
		}
		
		@Override
		public String getHelp() {
			return "This processor filters rows or cells for which the date is within a date range.\n" +
				   "\n" +
				   "The boundaries are inclusive. If the lower bound is left empty, all dates before the upper bound are filtered, and vice-versa. " +
				   "If the column does not contain a valid date for a row, this row is considered as being out of the range. " + 
				   "The provided timezone will be used to filter dates.\n" +
				   "\n" +
				   "\n" +
				   "\n" +
				   "Should only be used on columns with meaning 'Date', ie. parsed dates.\n" +
				   "\n" +
				   "# Action\n" +
				   "\n" +
				   "You can select the action to perform on matching (in range) rows:\n" +
				   "\n" +
				   "* Remove matching rows\n" +
				   "* Keep matching rows only\n" +
				   "* Clear the content of the matching cells\n" +
				   "* Clear the content of the non-matching cells\n" +
				   "\n" +
				   "# Columns selection\n" +
				   "\n" +
				   "This processor can check its matching condition on multiple columns:\n" +
				   "\n" +
				   "* A single column\n" +
				   "* An explicit list of columns\n" +
				   "* All columns matching a given pattern\n" +
				   "* All columns\n" + 
				   "\n" +
				   "You can select whether the row will be considered as matching if:\n" +
				   "\n" +
				   "* All columns are matching\n" +
				   "* Or, at least one column is matching\n" +
				   "\n";				
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public ProcessorDesc describe() {
			// The timezone select reads the static arrays declared further down; this works
			// because they are read only when describe is called, after class initialization has
			// filled them.
			return ProcessorDesc.withCustomForm(getName(), actionVerb("Filter") + " rows/cells on date range")
				.withParam(new ParamDesc("min", "string").withMandatory(false).withLabel("is between").withCanBeEmpty(true).withDefaultValue(null))
				.withParam(new ParamDesc("max", "string").withMandatory(false).withLabel("and").withCanBeEmpty(true).withDefaultValue(null))
				.withHiddenDescription("date")
				.withParam(
					ParamDesc.advancedSelect("timezone_id", "Timezone", 
					"Timezone", 
					timezoneIDs, 
					timezoneNames).withDefaultValue("UTC").withCanBeEmpty(false)
				)
				.withFilterAndFlagMode("FILTER");
		}
		
		@Override
		public FilterAndFlagOnDateRange build(Parameter parameter) throws Exception {
			return new FilterAndFlagOnDateRange(parameter);
		}
	};
	
	
	/**
	 * Flag-mode registration of the same processor; its help text says a match writes '1' into a
	 * new column.
	 */
	public static final ProcessorMeta<FilterAndFlagOnDateRange, Parameter> META_FLAG = 
			new ProcessorMeta<FilterAndFlagOnDateRange, Parameter>() {
		
		@Override
		public String getName() {
			return "FlagOnDateRange";
		}
		
		@Override
		public String getDocPage() {
			return "flag-on-date";
		}
		
		@Override
		public Category getCategory() {
			return Category.FILTER;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.FILTER, ProcessorTag.DATE);
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public String getHelp() {
			return "This processor flags rows for which a date is within a date range.\n" +
				   "\n" +
				   "The boundaries are inclusive. If the lower bound is left empty, all dates before the upper bound are filtered, and vice-versa. " +
				   "If the column does not contain a valid date for a row, this row is considered as being out of the range. " + 
				   "The provided timezone will be used to filter dates.\n" +
				   "\n" +
				   "\n" +
				   "\n" +
				   "Should only be used on columns with meaning 'Date', ie. parsed dates.\n" +
				   "\n" +
				   "This processor creates a new column, containing '1' when date matches, nothing else.\n" +
				   "\n" +
				   "# Columns selection\n" +
				   "\n" +
				   "This processor can check its matching condition on multiple columns:\n" +
				   "\n" +
				   "* A single column\n" +
				   "* An explicit list of columns\n" +
				   "* All columns matching a given pattern\n" +
				   "* All columns\n" +
				   "\n" +
				   "You can select whether the row will be considered as matching if:\n" +
				   "\n" +
				   "* All columns are matching\n" +
				   "* Or, at least one column is matching\n" + 
				   "\n";
		}
		
		@Override
		public ProcessorDesc describe() {
			return ProcessorDesc.withCustomForm(getName(), actionVerb("Flag") + " rows/cells on date range")
				.withParam(new ParamDesc("min", "string").withMandatory(false).withLabel("is between").withCanBeEmpty(true).withDefaultValue(null))
				.withParam(new ParamDesc("max", "string").withMandatory(false).withLabel("and").withCanBeEmpty(true).withDefaultValue(null))
				.withParam(
					ParamDesc.advancedSelect("timezone_id", "Timezone", 
					"Timezone", 
					timezoneIDs, 
					timezoneNames).withDefaultValue("UTC").withCanBeEmpty(false)
				)
				.withHiddenDescription("date")
				.withFilterAndFlagMode("FLAG");
		}
		
		@Override
		public FilterAndFlagOnDateRange build(Parameter parameter) throws Exception {
			return new FilterAndFlagOnDateRange(parameter);
		}
	};
	
	/**
	 * Timezone IDs offered in the form; index i here pairs with index i of timezoneNames, so the
	 * two arrays must be changed together.
	 */
	private static final String[] timezoneIDs = { "UTC", "Africa/Addis_Ababa", "Africa/Harare", "Africa/Lagos", "America/Adak", "America/Argentina/Buenos_Aires", "America/Bogota", "America/Chicago", "America/Costa_Rica", "America/Dawson_Creek", "America/Denver", "America/Guadeloupe", "America/Halifax", "America/Juneau", "America/Lima", "America/Los_Angeles", "America/New_York", "America/Noronha", "America/Santiago", "America/Sao_Paulo", "America/St_Johns", "Asia/Bangkok", "Asia/Calcutta", "Asia/Dhaka", "Asia/Dubai", "Asia/Hong_Kong", "Asia/Jakarta", "Asia/Kabul", "Asia/Karachi", "Asia/Kathmandu", "Asia/Manila", "Asia/Seoul", "Asia/Singapore", "Asia/Tehran", "Asia/Tokyo", "Atlantic/Azores", "Atlantic/Cape_Verde", "Australia/Adelaide", "Australia/Darwin", "Australia/Eucla", "Australia/Lord_Howe", "Australia/Sydney", "Europe/Athens", "Europe/Istanbul", "Europe/Lisbon", "Europe/London", "Europe/Moscow", "Europe/Paris", "Indian/Cocos", "Pacific/Apia", "Pacific/Auckland", "Pacific/Chatham", "Pacific/Enderbury", "Pacific/Gambier", "Pacific/Honolulu", "Pacific/Kiritimati", "Pacific/Marquesas", "Pacific/Niue", "Pacific/Noumea", "Pacific/Pitcairn", "Pacific/Wallis"};
	
	/**
	 * Display labels for the select, here identical to the IDs they stand beside.
	 */
	private static final String[] timezoneNames = { "UTC", "Africa/Addis_Ababa", "Africa/Harare", "Africa/Lagos", "America/Adak", "America/Argentina/Buenos_Aires", "America/Bogota", "America/Chicago", "America/Costa_Rica", "America/Dawson_Creek", "America/Denver", "America/Guadeloupe", "America/Halifax", "America/Juneau", "America/Lima", "America/Los_Angeles", "America/New_York", "America/Noronha", "America/Santiago", "America/Sao_Paulo", "America/St_Johns", "Asia/Bangkok", "Asia/Calcutta", "Asia/Dhaka", "Asia/Dubai", "Asia/Hong_Kong", "Asia/Jakarta", "Asia/Kabul", "Asia/Karachi", "Asia/Kathmandu", "Asia/Manila", "Asia/Seoul", "Asia/Singapore", "Asia/Tehran", "Asia/Tokyo", "Atlantic/Azores", "Atlantic/Cape_Verde", "Australia/Adelaide", "Australia/Darwin", "Australia/Eucla", "Australia/Lord_Howe", "Australia/Sydney", "Europe/Athens", "Europe/Istanbul", "Europe/Lisbon", "Europe/London", "Europe/Moscow", "Europe/Paris", "Indian/Cocos", "Pacific/Apia", "Pacific/Auckland", "Pacific/Chatham", "Pacific/Enderbury", "Pacific/Gambier", "Pacific/Honolulu", "Pacific/Kiritimati", "Pacific/Marquesas", "Pacific/Niue", "Pacific/Noumea", "Pacific/Pitcairn", "Pacific/Wallis"};


}
