/*
 * Flags each row's date as a bank holiday, school holiday or weekend for a preparation step, and
 * can also output reasons and zones as JSON text. META describes the step's settings, reports SQL
 * capability, records column lineage and builds a StreamImpl for each Parameter. In-process,
 * StreamImpl names the holidays and weekends database files, hands them to
 * HolidaysExtractionHelper, resolves its columns in init, then looks up each row's day in
 * processRow. SnowflakeUDFSQLTranslator instead pushes the same lookup into a Snowflake Java
 * function whose array result is split into columns. Both paths emit the optional outputs in the
 * order bank, school, weekend, bank reasons, school reasons, zones, and the SQL path reads array
 * entries in that same order.
 */
package com.daltetra.dip.shaker.processors.time.ical;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.connections.AbstractSQLConnection;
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
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.time.TimezonableProcessor;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds the metadata, the row processor, the SQL translator and the parameters as nested members;
 * the outer class keeps no instance state of its own.
 */
public class HolidaysComputer {
	/**
	 * Single shared metadata object: build creates a new StreamImpl for each parameter set, and
	 * getSQLTranslator and getCapabilities cast the generic StepParams to Parameter, so they throw
	 * ClassCastException if handed another processor's settings.
	 */
	public static final ProcessorMeta<StreamImpl, HolidaysComputer.Parameter> META = new ProcessorMeta<StreamImpl, HolidaysComputer.Parameter>() {

		@Override
		public String getName() {
			return "HolidaysComputer";
		}

		@Override
		public String getDocPage() {
			return "holidays-computer";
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
		public String getHelp(String language) {
			// The eight countries named in this help text are the same eight codes that describe
			// offers as calendar choices.
			return translate(language, "SHAKER.PROCESSOR.HolidaysComputer.HELP",
					"This processor identifies whether a date is a school holiday, a bank holiday or a weekend.\n\n"
							+ "It takes as input a Date column and outputs 3 boolean columns : \n"
							+ "- `*bank`: whether this date is a bank holiday or not. (AE, DE, ES, FR, IN, OM, SA, US) (only for the whole country, not region-specific)\n"
							+ "- `*school`: whether this date is a school holiday or not. (FR)\n"
							+ "- `*weekend`: whether this date is a weekend or not. (AE, DE, ES, FR, IN, OM, SA, US)\n\n\n"
							+ "It's worth noting that a Date in DSS corresponds to a point in time, just like a timestamp. "
							+ "Conversely, a holiday is always defined by a timezone-less tuple (year,month,day). "
							+ "Consequently, a timezone must be provided in order to convert this timezone-less representation into a Date. \n\n"
							+ "Although the timezone can be specified explicitly, it may be more convenient to use the country's default timezone.\n\n"
							+ "| Country | Default timezone | Weekend days     |\n"
							+ "| :-----: |:----------------:| :--------------: |\n"
							+ "| AE      | Asia/Dubai       | Saturday, Sunday |\n"
							+ "| DE      | Europe/Berlin    | Saturday, Sunday |\n"
							+ "| ES      | Europe/Madrid    | Saturday, Sunday |\n"
							+ "| FR      | Europe/Paris     | Saturday, Sunday |\n"
							+ "| IN      | Asia/Kolkata     | Saturday, Sunday |\n"
							+ "| OM      | Asia/Dubai       | Friday, Saturday |\n"
							+ "| SA      | Asia/Riyadh      | Friday, Saturday |\n"
							+ "| US      | America/New_York | Saturday, Sunday |\n"
							+ "");
		}
		@Override
		public Class<Parameter> stepParamClass() {
			return HolidaysComputer.Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			// Values and labels are parallel lists: index 0 of each is the country-default option,
			// followed by the shared timezone ids and their localised names in the same order, so
			// entry i of one labels entry i of the other.
			List<String> timezoneIDs = new ArrayList<>();
			timezoneIDs.add("use_preferred_timezone");
			timezoneIDs.addAll(Arrays.asList(TimezonableProcessor.friendlyTimezoneIds));

			List<String> timezoneNames = new ArrayList<>();
			timezoneNames.add(translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.COUNTRY_DEFAULT_TIMEZONE", "Country's default timezone"));
			timezoneNames.addAll(Arrays.asList(TimezonableProcessor.friendlyTimezoneNames(language)));

			List<String> availableCalendars = Lists.newArrayList("AE", "DE", "ES", "FR", "IN", "OM", "SA", "US");
			// Same parallel-list rule: 'extract_from_column' and its label come first, then one
			// label per code in availableCalendars in the same order, so adding a country needs an
			// entry in both lists.
			List<String> calendarChoiceValues = new ArrayList<>();
			calendarChoiceValues.add("extract_from_column");
			calendarChoiceValues.addAll(availableCalendars);
			List<String> calendarChoiceLabels = new ArrayList<>();
			calendarChoiceLabels.add(translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.USE_COUNTRY_CODE_FROM_OTHER_COLUMN", "Use country code from another column..."));
			calendarChoiceLabels.add("AE (" + translate(language, "GLOBAL.COUNTRY.UNITED_ARAB_EMIRATES", "United Arab Emirates") + ")");
			calendarChoiceLabels.add("DE (" + translate(language, "GLOBAL.COUNTRY.GERMANY", "Germany") + ")");
			calendarChoiceLabels.add("ES (" + translate(language, "GLOBAL.COUNTRY.SPAIN", "Spain") + ")");
			calendarChoiceLabels.add("FR (" + translate(language, "GLOBAL.COUNTRY.FRANCE", "France") + ")");
			calendarChoiceLabels.add("IN (" + translate(language, "GLOBAL.COUNTRY.INDIA", "India") + ")");
			calendarChoiceLabels.add("OM (" + translate(language, "GLOBAL.COUNTRY.OMAN", "Oman") + ")");
			calendarChoiceLabels.add("SA (" + translate(language, "GLOBAL.COUNTRY.SAUDI_ARABIA", "Saudi Arabia") + ")");
			calendarChoiceLabels.add("US (" + translate(language, "GLOBAL.COUNTRY.UNITED_STATES", "United States") + ")");

			// The parameter names declared here match the public field names of Parameter, the
			// class returned by stepParamClass. Bank holidays are flagged by default and the other
			// switches are off; the timezone defaults to the country's default timezone and may
			// not be left empty.
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION",
							actionVerb("Flag") + " holidays"), false)
							.withParam("timezone_src", "generic", true, true,
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.TIMEZONE_SRC", "Timezone source column"))
							.withParam(ParamDesc.string("outColPrefix",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.OUT_COL_PREFIX", "Output column prefix"),
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.OUT_COL_PREFIX", "Output column prefix"),
									"holiday_"
							))
							.withMNEColParam("inCol",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.IN_COL", "Input date column"))
							.withParam(ParamDesc.advancedSelect("calendar_id",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.CALENDAR_ID", "Calendar"),
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.CALENDAR_ID", "Calendar"),
									calendarChoiceValues.toArray(new String[] {}), calendarChoiceLabels.toArray(new String[] {})
							))
							.withParam(ParamDesc.advancedSelect("timezone_id",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.TIMEZONE_ID", "Timezone"),
									"Timezone",
									timezoneIDs.toArray(new String[] {}), timezoneNames.toArray(new String[] {})
							).withDefaultValue("use_preferred_timezone").withCanBeEmpty(false))
							.withParam(ParamDesc.booleanP("flagWeekends",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.FLAG_WEEKENDS", "Flag weekends"),
									"",
									false
							))
							.withParam(ParamDesc.booleanP("flagSchoolHolidays",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.FLAG_SCHOOL_HOLIDAYS", "Flag school holidays"),
									"",
									false
							))
							.withParam(ParamDesc.booleanP("flagBankHolidays",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.FLAG_BANK_HOLIDAYS", "Flag bank holidays"),
									"",
									true
							))
							.withParam(ParamDesc.booleanP("extractReasons",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.EXTRACT_REASONS", "Extract reasons"),
									"",
									false
							))
							.withParam(ParamDesc.booleanP("extractZones",
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.EXTRACT_ZONES", "Extract zones"),
									"",
									false
							))
							.withParam("calendar_src", "generic", true, true,
									translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.CALENDAR_SRC", "Country code source column"));
		}

		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// Passes a null connection to the four-argument overload, so whether SQL translation
			// is reported then depends on how canUseSnowflakeUDF treats null.
			return getCapabilities(sp, report, dialect, null);
		}

		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect,
				AbstractSQLConnection conn) {
			// Without a connection that can use the function, the summary is returned as newly
			// built, with no SQL_TRANSLATABLE entry added either way.
			Parameter p = (Parameter) params;
			ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
			if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
				// The function call only receives fixed calendar and timezone values. When either
				// comes from a column or an IP address, translation is marked as merely possible.
				if ("extract_from_ip".equals(p.timezone_id) || StringUtils.equalsIgnoreCase(p.timezone_id, "extract_from_column")
						|| StringUtils.equalsIgnoreCase(p.calendar_id, "extract_from_column")) {
					ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Only fixed calendar and timezone are supported");
				} else {
					ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
				}
			}
			return ret;
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SnowflakeUDFSQLTranslator((Parameter)parameter);
		}

		@Override
		public Object selfReport(Parameter parameter) {
			// Reports only the five boolean switches; column names, calendar and timezone settings
			// are not included.
			JsonObject out = new JsonObject();
			out.addProperty("flagWeekends", parameter.flagWeekends);
			out.addProperty("flagBankHolidays", parameter.flagBankHolidays);
			out.addProperty("flagSchoolHolidays", parameter.flagSchoolHolidays);
			out.addProperty("extractReasons", parameter.extractReasons);
			out.addProperty("extractZones", parameter.extractZones);
			return out;
		}
		
		@Override
		public StreamImpl build(Parameter parameter) throws Exception {
			return new StreamImpl(parameter);
		}

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Foreign parameter types and a null or blank prefix are rejected up front, because
            // every output name is the prefix plus a fixed suffix; with an empty prefix the
            // outputs would be named just 'bank', 'school' and so on.
            if (!(pss.params instanceof HolidaysComputer.Parameter)) {
                throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
            } else {
                HolidaysComputer.Parameter holidayComputerParams = (HolidaysComputer.Parameter) pss.params;
            	if (StringUtils.isBlank(holidayComputerParams.outColPrefix)) {
            		throw new IllegalArgumentException("Flag holidays: output column prefix cannot be empty");
            	}

                // A fresh RecipeLineage is built rather than changing the previous one: each
                // dataset pair gets a copy of its previous lineage with the new relations added,
                // stored under the same pair.
                RecipeLineage updatedRecipeLineage = new RecipeLineage();

                previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> { // For each dataset settings pair

                    DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage); // find the previous lineage and create a copy

                    // Add relation inCol -> $(outColPrefix)xxx

                    if (holidayComputerParams.flagBankHolidays) {
                        // The nesting mirrors init: a reasons relation exists only when its own
                        // flag is also on. With prefix 'holiday_', bank and reasons on and school
                        // off, relations go to holiday_bank and holiday_bank_reasons only.
                        addRelations(updatedDatasetPairLineage, holidayComputerParams, "bank");
                        if (holidayComputerParams.extractReasons) {
                        	addRelations(updatedDatasetPairLineage, holidayComputerParams, "bank_reasons");
                        }
                    }
                    if (holidayComputerParams.flagSchoolHolidays) {
                        addRelations(updatedDatasetPairLineage, holidayComputerParams, "school");
                        if (holidayComputerParams.extractReasons) {
                        	addRelations(updatedDatasetPairLineage, holidayComputerParams, "school_reasons");
                        }
                    }
                    if (holidayComputerParams.flagWeekends) {
                    	addRelations(updatedDatasetPairLineage, holidayComputerParams, "weekend");
                    }
 
                    // Zones depend on no flag, matching init, where the zones column is created
                    // whenever extractZones is on.
                    if (holidayComputerParams.extractZones) {
                    	addRelations(updatedDatasetPairLineage, holidayComputerParams, "zones");
                    }

                    updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage); // Add the updated DatasetPairLineage to the new RecipeLineage
                });

                return updatedRecipeLineage;
            }
        }

		// Every output is linked to the input date column, and also to calendar_src when the
		// calendar comes from a column. For example, calendar_id 'extract_from_column',
		// timezone_id 'Europe/Paris', prefix 'h_' and suffix 'weekend' link h_weekend from inCol
		// and calendar_src but not from timezone_src.
		private void addRelations(DatasetPairLineage updatedDatasetPairLineage, HolidaysComputer.Parameter param, String columnName) {
			updatedDatasetPairLineage.addFactorizedColumnRelations(param.inCol, param.outColPrefix + columnName);
			if (StringUtils.equalsIgnoreCase(param.calendar_id, "extract_from_column")) {
			    updatedDatasetPairLineage.addFactorizedColumnRelations(param.calendar_src, param.outColPrefix + columnName);
			}
			// timezone_src column is used if tz_id === "extract_from_column" or tz_id === extract_from_ip
			if (Stream.of("extract_from_column", "extract_from_ip").anyMatch(tzId -> StringUtils.equalsIgnoreCase(param.timezone_id, tzId))) {
			    updatedDatasetPairLineage.addFactorizedColumnRelations(param.timezone_src, param.outColPrefix + columnName);
			}
		}
	};

	private static Logger logger = Logger.getLogger(HolidaysComputer.class);

	/**
	 * Row-by-row implementation. processRow reads the lookup database through
	 * HolidaysExtractionHelper.getCachedDB, and setRequiredFiles is where this class passes the
	 * database files to loadSharedDatabase, so that call has to come before rows are processed.
	 */
	static class StreamImpl extends TimezonableProcessor implements ProcessorWithResourceFiles {
		private final HolidaysComputer.Parameter parameter;

		/**
		 * Column descriptors set in init; an output descriptor is created only when its switch is
		 * on and stays null otherwise, and every write to it is guarded by that same switch.
		 */
		private Column inColCD;
		/**
		 * True when timezone_id is 'use_preferred_timezone', ignoring case; the parent's timezone
		 * setup and getTimezone are then skipped and the DateTime overload of searchForDay is
		 * used.
		 */
		private boolean usePreferredTimezones;
		private Column outBankColCD;
		private Column outWeekendColCD, outSchoolColCD;
		private Column outSchoolReasonsColCD, outBankReasonsColCD;
		private Column inCalendarCol;
		private Column outZonesColCD;

		/**
		 * Turns the input cell into epoch milliseconds; processRow treats Long.MAX_VALUE as a
		 * value that could not be read as a date.
		 */
		private final AnyTemporal temporalMeaning = new AnyTemporal();

		public StreamImpl(HolidaysComputer.Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public Map<String, File> gatherRequirements() {
			// Adds the two database files under the install folder to the parent's requirements,
			// using the keys that setRequiredFiles reads back, so the key strings must stay
			// identical in both methods.
			Map<String, File> requirements = super.gatherRequirements();
			String installDir = ApplicationConfigurator.getInstallFolder();
			if (StringUtils.isBlank(installDir)) {
				logger.error("DKUINSTALLDIR is not defined. Cannot load holidays/weekends database.");
			}
			requirements.put("dku.holidays.db", new File(installDir, "resources/holidays.db"));
			requirements.put("dku.weekends.db", new File(installDir, "resources/weekends.db"));
			return requirements;
		}

		@Override
		public void setRequiredFiles(Map<String, File> requiredFiles) {
			// The parent is called first so its own files are taken; note that the weekends file
			// is the first argument to loadSharedDatabase and the holidays file the second.
			super.setRequiredFiles(requiredFiles);
			File holidaysDBFile = requiredFiles.get("dku.holidays.db");
			File weekendsDBFile = requiredFiles.get("dku.weekends.db");
			HolidaysExtractionHelper.loadSharedDatabase(weekendsDBFile, holidaysDBFile);
		}

		@Override
		public void init() throws Exception {
			// Input columns come first, then the flag outputs, all placed after inCol. The reason
			// columns are anchored on the prefix+'bank' and prefix+'school' names, so they are
			// created only after those flag columns exist.
			inColCD = getColumnFactory().column(parameter.inCol, Processor.ProcessorRole.INPUT_COLUMN);

			if (StringUtils.equalsIgnoreCase(parameter.calendar_id, "extract_from_column")) {
				inCalendarCol = getColumnFactory().column(parameter.calendar_src, Processor.ProcessorRole.INPUT_COLUMN);
			}

			if (parameter.extractZones) {
				outZonesColCD = getColumnFactory().columnAfter(parameter.inCol, parameter.outColPrefix + "zones", Processor.ProcessorRole.OUTPUT_COLUMN);
			}
			if (parameter.flagWeekends) {
				outWeekendColCD = getColumnFactory().columnAfter(parameter.inCol, parameter.outColPrefix + "weekend", Processor.ProcessorRole.OUTPUT_COLUMN);
			}
			if (parameter.flagSchoolHolidays) {
				outSchoolColCD = getColumnFactory().columnAfter(parameter.inCol, parameter.outColPrefix + "school", Processor.ProcessorRole.OUTPUT_COLUMN);
			}
			if (parameter.flagBankHolidays) {
				outBankColCD = getColumnFactory().columnAfter(parameter.inCol, parameter.outColPrefix + "bank", Processor.ProcessorRole.OUTPUT_COLUMN);
			}

			if (parameter.extractReasons) {
				// put the reason columns after the corresponding flag column
				if (parameter.flagBankHolidays) {
					outBankReasonsColCD = getColumnFactory().columnAfter(parameter.outColPrefix + "bank", parameter.outColPrefix + "bank_reasons", Processor.ProcessorRole.OUTPUT_COLUMN);
				}
				if (parameter.flagSchoolHolidays) {
					outSchoolReasonsColCD = getColumnFactory().columnAfter(parameter.outColPrefix + "school", parameter.outColPrefix + "school_reasons", Processor.ProcessorRole.OUTPUT_COLUMN);
				}
			}
			// Any other timezone_id, including 'extract_from_column' or 'extract_from_ip', is
			// handed to initTimezonableWithParams with timezone_src, so the parent
			// TimezonableProcessor is configured only in that case and getTimezone is called only
			// then.
			usePreferredTimezones = StringUtils.equalsIgnoreCase(parameter.timezone_id, "use_preferred_timezone");
			if (!usePreferredTimezones) {
				initTimezonableWithParams(parameter.timezone_id, parameter.timezone_src);
			}
		}

		/**
		 * Per-row calendar code: the row's calendar_src cell when calendar_id is
		 * 'extract_from_column' (ignoring case), else the fixed code. A missing cell becomes the
		 * empty string, so searchForDay never receives null; the code is passed as stored, without
		 * trimming or case change, so a row whose cell is 'DE' is looked up in the DE calendar.
		 */
		private String getCalendarId(Row row) {
			String calId;
			if (StringUtils.equalsIgnoreCase(parameter.calendar_id, "extract_from_column")) {
				calId = row.get(inCalendarCol);
			} else {
				calId = parameter.calendar_id;
			}
			if (calId == null) {
				calId = "";
			}
			return calId;
		}

		@Override
		public void processRow(Row row) throws Exception {
			// Rows whose date cell cannot be read are left untouched: no output column is written,
			// so all of them stay empty for that row.
			long dateVal = temporalMeaning.longValue(row.get(inColCD));
			if (dateVal == Long.MAX_VALUE) {
				// Value is unparseable as a date
				return;
			}

			String calendarId = getCalendarId(row);

			// The preferred-timezone path hands the instant to searchForDay as a Joda DateTime and
			// lets it choose the day; the other path first turns the instant into a calendar day
			// in the row's zone.
			if (usePreferredTimezones) {
				DateTime dt = new DateTime(dateVal);
				handleFoundOccurrences(row, HolidaysExtractionHelper.getCachedDB().searchForDay(dt, calendarId));
			} else {
				DateTimeZone currentTimezone = getTimezone(row);
				if (currentTimezone == null) {
					// Leave the result columns empty
					return;
				}
				// Extract the (year,month,day) of the date in the selected timezone, as the database is indexed by day
				Calendar outCal = new GregorianCalendar(currentTimezone.toTimeZone());
				outCal.setTime(new Date(dateVal));
				int year = outCal.get(Calendar.YEAR);
				// Calendar.MONTH counts January as 0, hence +1 to get months 1 to 12. The zone
				// matters: an instant at 23:30 UTC on the last day of a year falls at 00:30 on the
				// first day of the next year in a UTC+1 zone, so the lookup uses year+1, month 1,
				// day 1.
				int monthofyear = outCal.get(Calendar.MONTH) + 1;
				int dayofmonth = outCal.get(Calendar.DAY_OF_MONTH);

				handleFoundOccurrences(row, HolidaysExtractionHelper.getCachedDB().searchForDay(year, monthofyear, dayofmonth, calendarId));
			}
		}

		/**
		 * Reduces the matches to one SearchResult using the same five switches, then writes only
		 * the enabled outputs: flags as booleans, and reason and zone lists as text from jsonify.
		 */
		private void handleFoundOccurrences(Row row, List<HolidayOccurrence> occurrences) {
			HolidaysExtractionHelper.SearchResult result = HolidaysExtractionHelper.handleOccurences(occurrences, parameter.flagSchoolHolidays, parameter.flagBankHolidays, parameter.flagWeekends, parameter.extractReasons, parameter.extractZones);

			if (parameter.flagBankHolidays) {
				row.put(outBankColCD, result.isBankHoliday);
			}

			if (parameter.flagSchoolHolidays) {
				row.put(outSchoolColCD, result.isSchoolHoliday);
			}

			if (parameter.flagWeekends) {
				row.put(outWeekendColCD, result.isWeekend);
			}

			if (parameter.extractReasons) {
				if (parameter.flagBankHolidays) {
					row.put(outBankReasonsColCD, HolidaysExtractionHelper.jsonify(result.bankHolidayReasons));
				}
				if (parameter.flagSchoolHolidays) {
					row.put(outSchoolReasonsColCD, HolidaysExtractionHelper.jsonify(result.schoolHolidayReasons));
				}
			}

			if (parameter.extractZones) {
				row.put(outZonesColCD, HolidaysExtractionHelper.jsonify(result.zones));
			}
		}

		/**
		 * Nothing to flush at the end: each row's outputs are already written in processRow.
		 */
		@Override
		public void postProcess() throws Exception {
		}
	}

	/**
	 * SQL path: declares a Snowflake Java function backed by
	 * HolidaysComputerUDF.processFixedCalendar, uploads the jars and both database files it needs,
	 * then rewrites the query to call it once per row and split its array result into columns.
	 * Only the fixed calendar_id and timezone_id settings are passed, never a column's values.
	 */
	private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {

		private final HolidaysComputer.Parameter parameter;
		private String functionName;

		private SnowflakeUDFSQLTranslator(HolidaysComputer.Parameter parameter) {
			this.parameter = parameter;
			// The name is a fixed prefix plus a generated key; getUDFs and translate both read
			// this field, so the function definition and its call use the same name.
			functionName = "holidaysFlag_" + SecretKeyGenerator.generate();
		}

		@Override
		public List<SnowflakeUDFResource> getUDFResources() throws IOException {
			// The two database files are uploaded next to the jars, and getUDFs imports them by
			// the same file names, holidays.db and weekends.db.
			List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
			SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.SHADELIB, StandardResource.LOG4J_JAR, StandardResource.COMMONS_LANG_JAR, StandardResource.GUAVA_JAR, StandardResource.ORGJSON_JAR, StandardResource.DKU_CORE_JAR);
			resources.add(new SnowflakeUDFResource(DKUApp.getInstallFile("resources/holidays.db"), ""));
			resources.add(new SnowflakeUDFResource(DKUApp.getInstallFile("resources/weekends.db"), ""));

			return resources;
		}

		@Override
		public List<SnowflakeFunctionDef> getUDFs() {
			// The nine declared arguments and the nine types must agree in count and order with
			// the nine values that translate formats into the call; the function returns an ARRAY.
			SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName, "com.daltetra.dip.shaker.processors.time.ical.HolidaysComputerUDF.processFixedCalendar",
					"data TIMESTAMP_TZ, calendar STRING, usePreferedTimezone BOOLEAN, timezone STRING, school BOOLEAN, bank BOOLEAN, weekends BOOLEAN, reasons BOOLEAN, zones BOOLEAN",
					"TIMESTAMP_TZ, STRING, BOOLEAN, STRING, BOOLEAN, BOOLEAN, BOOLEAN, BOOLEAN, BOOLEAN", "ARRAY");

			def.importStandardResources(StandardResource.SHADELIB, StandardResource.LOG4J_JAR, StandardResource.COMMONS_LANG_JAR, StandardResource.GUAVA_JAR, StandardResource.ORGJSON_JAR, StandardResource.DKU_CORE_JAR);
			def.imports.add("holidays.db");
			def.imports.add("weekends.db");
			return Lists.newArrayList(def);
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
			SQLDialect d = chain.getDialect();
			ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
			// The arguments follow the declared order: the quoted input column, the calendar code
			// as a string literal, the preferred-timezone test written by String.format as true or
			// false, the timezone id, then the five switches. The array lands in a temporary
			// HOLIDAYS_RESULT column.
			chain.select(ebf.expr(String.format("%s(%s, %s, %s, %s, %s, %s, %s, %s, %s)",
					functionName,
					d.quoteIdentifier(parameter.inCol),
					d.quoteString(parameter.calendar_id),
					StringUtils.equalsIgnoreCase(parameter.timezone_id, "use_preferred_timezone"),
					d.quoteString(parameter.timezone_id),
					parameter.flagSchoolHolidays,
					parameter.flagBankHolidays,
					parameter.flagWeekends,
					parameter.extractReasons,
					parameter.extractZones)),
					"HOLIDAYS_RESULT");

			// Wrapping in a subquery lets the outer select index HOLIDAYS_RESULT by its alias.
			// next grows only for enabled outputs, so indexes are packed: with bank off and
			// school, weekend and reasons on, school is entry 0, weekend 1 and school_reasons 2.
			SQLQueryWithSchema outer = chain.makeSubquery();
			int next = 0;
			SchemaColumn inputSchemaColumn = outer.getCurrentColumn(parameter.inCol);
			if (parameter.flagBankHolidays) {
				outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr("HOLIDAYS_RESULT[" + (next++) + "]"), Type.STRING, parameter.outColPrefix + "bank", false);
			}
			if (parameter.flagSchoolHolidays) {
				outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr("HOLIDAYS_RESULT[" + (next++) + "]"), Type.STRING, parameter.outColPrefix + "school", false);
			}
			if (parameter.flagWeekends) {
				outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr("HOLIDAYS_RESULT[" + (next++) + "]"), Type.STRING, parameter.outColPrefix + "weekend", false);
			}
			if (parameter.extractReasons) {
				if (parameter.flagBankHolidays) {
					outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr("HOLIDAYS_RESULT[" + (next++) + "]"), Type.STRING, parameter.outColPrefix + "bank_reasons", false);
				}
				if (parameter.flagSchoolHolidays) {
					outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr("HOLIDAYS_RESULT[" + (next++) + "]"), Type.STRING, parameter.outColPrefix + "school_reasons", false);
				}
			}
			if (parameter.extractZones) {
				outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr("HOLIDAYS_RESULT[" + (next++) + "]"), Type.STRING, parameter.outColPrefix + "zones", false);
			}
			// Both the schema column and its select expression are removed, so only the split
			// output columns remain.
			outer.deleteColumn("HOLIDAYS_RESULT");
			outer.deleteSelect("HOLIDAYS_RESULT");
			return outer;
		}
	}

	/**
	 * Public fields hold the step settings. validate accepts every value, so the blank-prefix
	 * check exists only in getUpdatedRecipeLineage.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1;

		/**
		 * Output names are outColPrefix plus 'bank', 'school', 'weekend', 'bank_reasons',
		 * 'school_reasons' or 'zones'; the prefix offered by default in describe is 'holiday_'.
		 */
		public String inCol;
		public String outColPrefix;

		/***
		 * Calendar ID for this query. Indicates which country / resident we need a calendar for.
		 */
		public String calendar_id = "FR";

		/**
		 * Read only when calendar_id equals 'extract_from_column', ignoring case, in init,
		 * getCalendarId and lineage.
		 */
		public String calendar_src;
		
		/***
		 * ID of the timezone to use for looking for the holiday day. e.g. "Europe/Paris".
		 * If unspecified, the shaker preferred timezone will be used.
		 */

		public String timezone_id = "use_preferred_timezone";
		
		/**
		 * Read only when timezone_id is not 'use_preferred_timezone'; lineage links it to the
		 * outputs for 'extract_from_column' or 'extract_from_ip'.
		 */
		public String timezone_src;
		
		public boolean flagWeekends;
		
		// - FR
		public boolean flagSchoolHolidays;
		
		// - AE, DE, ES, FR, IN, OM, SA, US
		public boolean flagBankHolidays;
		
		/**
		 * Adds a reasons column only for bank or school flags that are also on; weekends never get
		 * a reasons column.
		 */
		public boolean extractReasons;
		
		/**
		 * Independent of the three flags: the zones column is created and written whenever this is
		 * on.
		 */
		public boolean extractZones;
		
		@Override
		public void validate() throws IllegalArgumentException {
		}

	}
}
