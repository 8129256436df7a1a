/*
 * Adds a fixed or per-row amount of years, quarters, months, weeks, days, hours, minutes or
 * seconds to a date column, and writes the result either in place or to a new column. It can run
 * in two ways. Row by row, `init` resolves the columns once and `processRow` parses each cell and
 * shifts it with Joda arithmetic. On a SQL engine, `SQLTranslator` rewrites the query with a
 * date-add expression instead. `META` ties these together: it describes the parameters, reports
 * SQL support from the dialect, builds the processor and records column lineage.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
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
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DateIncrement extends DateProcessor {
    /**
     * Chooses where the amount comes from: `COLUMN` reads it from `valueCol` on each row, and
     * `STATIC` uses the fixed `increment`.
     */
    public enum IncrementBy implements Labelled {
        COLUMN {
            @Override public String getLabel() { return "Value in column"; }
        },
        STATIC {
            @Override public String getLabel() { return "Static value"; }
        }
    }

    /**
     * The enum constant names are passed unchanged to the SQL `dateAdd` call, so renaming one
     * changes the generated SQL. `QUARTER` is handled in row mode as three months.
     */
    public enum DatePart implements Labelled {
        YEAR { @Override public String getLabel() { return "Year"; } },
        QUARTER { @Override public String getLabel() { return "Quarter"; } },
        MONTH { @Override public String getLabel() { return "Month"; } },
        WEEK { @Override public String getLabel() { return "Week"; } },
        DAY { @Override public String getLabel() { return "Day"; } },
        HOUR { @Override public String getLabel() { return "Hour"; } },
        MINUTE { @Override public String getLabel() { return "Minute"; } },
        SECOND { @Override public String getLabel() { return "Second"; } }
    }

    public static class Parameter extends DateProcessor.DateParameter {
        private static final long serialVersionUID = -1L;

        /**
         * Used only when `incrementBy` is `STATIC`. It may be negative, which moves dates
         * backwards.
         */
        int increment;

        public IncrementBy incrementBy = IncrementBy.STATIC;

        /**
         * Used only when `incrementBy` is `COLUMN`. It names the column holding an integer amount
         * for each row.
         */
        public String valueCol;

        DatePart datePart = DatePart.YEAR;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<DateIncrement, Parameter> META = new DateProcessorMeta<DateIncrement, Parameter>() {

        @Override
        public String getName() {
            return "DateIncrement";
        }

        @Override
        public String getDocPage() {
            return "date-increment";
        }

        @Override
        public Category getCategory() {
            return Category.DATE;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Set.of(ProcessorTag.DATE);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.DateIncrement.HELP", "This processor takes a column containing a date in standard ISO8601 format (ie, detected with meaning 'Date') and increment it with a specified value");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public DateIncrement build(Parameter parameter) throws Exception {
            return new DateIncrement(parameter);
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.DateIncrement.DESCRIPTION", actionVerb("Increment") + " date with a specified value"), false)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR.DateIncrement.DESCRIPTION.IN_COL", "Column"))
                    .withParam(ParamDesc.advancedSelect("incrementBy", translate(language, "SHAKER.PROCESSOR.DateIncrement.DESCRIPTION.INCREMENT_BY", "Increment by"), "", IncrementBy.class).withDefaultValue(IncrementBy.STATIC))
                    .withParam("increment", "Integer", false, true, translate(language, "SHAKER.PROCESSOR.DateIncrement.DESCRIPTION.INCREMENT", "Increment"))
                    .withParam("valueCol", "string", false, true, translate(language, "SHAKER.PROCESSOR.DateIncrement.DESCRIPTION.VALUE_COL", "Value in column"))
                    .withParam(ParamDesc.advancedSelect("datePart", translate(language, "SHAKER.PROCESSOR.DateIncrement.DESCRIPTION.DATE_PART", "Date part"), "", DatePart.class).withDefaultValue(DatePart.DAY))
                    .withParam("outCol", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"));
        }

        // SQL translation is offered only when the dialect defines a `DATE_ADD` operator.
        // Otherwise the step is reported as one that could be translated but cannot be here, and
        // it keeps running row by row.
        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            if(dialect.getOperator(QueryUtils.OperatorType.DATE_ADD) == null)
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: database doesn't support incrementing dates");
            else
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);

            return ret;
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter)parameter);
        }

        // Lineage is rebuilt for every dataset pair from a copy of that pair's previous relations.
        // For example, `inCol` "d", `outCol` "d2" and `COLUMN` mode with `valueCol` "n" add the
        // relations d→d2 and n→d2. Run in place with the same value column, only n→d is added.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof DateIncrement.Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            final DateIncrement.Parameter parameter = (DateIncrement.Parameter) pss.params;
            // A blank input column leaves no source for the relations, so this fails with a
            // configuration error instead of producing empty lineage.
            if (StringUtils.isBlank(parameter.inCol)) {
                throw new IllegalConfigurationException("Missing input column information for lineage on " +
                        getName() + " processor parameters.");
            }

            final RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                // Copy previous dataset pair lineage to keep other relations already defined
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                if (StringUtils.isNotBlank(parameter.outCol)) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(parameter.inCol, parameter.outCol);
                }

                // With no output column the result overwrites the input, so the value column's
                // relation must target `inCol`.
                final String outputColumn = StringUtils.isNotBlank(parameter.outCol) ? parameter.outCol : parameter.inCol;
                if (parameter.incrementBy == IncrementBy.COLUMN && StringUtils.isNotBlank(parameter.valueCol)) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(parameter.valueCol, outputColumn);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(DateIncrement.Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(ProcessorSQLTranslateParams translateParams) {
            SQLQueryWithSchema input = translateParams.input;

            // An output column equal to the input column is treated as in-place by clearing
            // `outCol`. Later code then replaces the column instead of adding a duplicate.
            if (StringUtils.equals(parameter.inCol, parameter.outCol)) {
                parameter.outCol = null;
            }

            List<String> affectedColumns = List.of(parameter.inCol);

            boolean incrementByColumn = parameter.incrementBy.equals(IncrementBy.COLUMN);

            // compute if we need to push the subquery before
            boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
            if(StringUtils.isNotBlank(parameter.outCol))
                needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.outCol);
            if(incrementByColumn && StringUtils.isNotBlank(parameter.valueCol))
                needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.valueCol);
            if(needsSubquery)
                input = input.makeSubquery();

            for (String column:affectedColumns) {
                SchemaColumn inputSchemaColumn = input.getMandatoryCurrentColumn(column);
                // In `COLUMN` mode the amount is a column expression evaluated per row by the
                // database. In `STATIC` mode it is the integer literal.
                Object incValue = incrementByColumn ? input.col(parameter.valueCol) : parameter.increment;

                ExpressionBuilder col = input.col(inputSchemaColumn, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
                ExpressionBuilder e = col.dateAdd(incValue, parameter.datePart.name());
                // The result keeps the input column's type. It replaces the input column when
                // `outCol` is blank, and otherwise it is added after it under the name `outCol`.
                input.addAfterOrReplaceColumn(inputSchemaColumn, e, inputSchemaColumn.getType(), parameter.outCol, false);
            }
            return input;
        }
    }

    /**
     * Resolved in `init`, so `processRow` must not run before it. `outCD` is the same column as
     * the input when working in place.
     */
    private Column inCD;
    private Column outCD;
    private Parameter params;

    public DateIncrement(Parameter params) {
        this.params = params;
    }
    @Override
    public void init() throws Exception {
        inCD = getColumnFactory().column(params.inCol, Processor.ProcessorRole.INPUT_COLUMN);
        if(StringUtils.isNotBlank(params.outCol)) {
            // A named output column is created right after the input column. Without one, the
            // output role maps onto the input column itself, so results overwrite the original
            // values.
            outCD = getColumnFactory().columnAfter(params.inCol, params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
        } else {
            outCD = getColumnFactory().column(params.inCol, Processor.ProcessorRole.OUTPUT_COLUMN);
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        String rowVal = row.get(inCD);
        // Blank cells are skipped entirely, so nothing is written to the output column for them.
        if(StringUtils.isNotBlank(rowVal)) {

            Object dateTime;
            try {
                // `asTemporal` may return a zoned `DateTime`, a zone-less `LocalDateTime` or a
                // date-only `LocalDate`. The branches below keep that kind, so the output has the
                // same precision as the input.
                dateTime = new DKUFormulaUtils().asTemporal(rowVal);
            } catch (Exception e) {
                // When an output column is set, it is left unwritten for this row.
                return;
                //we just do nothing, just leave the value as it is
            }

            // If the value column is blank, empty or not an integer, the amount stays 0. The date
            // is then still written out, reformatted by the branch below but otherwise unchanged.
            int incrementValue = 0;
            if(params.incrementBy.equals(IncrementBy.COLUMN)) {
                if(StringUtils.isNotBlank(params.valueCol)) {
                    // The value column is looked up on every row, not resolved once in `init` like
                    // the input and output columns.
                    Column valueCol = cf.column(params.valueCol, Processor.ProcessorRole.INPUT_COLUMN);
                    try {
                        // `parseInt` accepts only whole numbers, so a value such as "1.5" is
                        // treated as missing and the amount stays 0.
                        incrementValue = Integer.parseInt(row.get(valueCol));
                    } catch (NumberFormatException e) {
                        //if for some reason the input is not a number, do nothing
                    }
                }
            } else {
                incrementValue = params.increment;
            }

            if(dateTime instanceof DateTime) {
                DateTime result;
                switch(params.datePart) {
                    case YEAR:
                        result = ((DateTime) dateTime).plusYears(incrementValue);
                        break;
                    case QUARTER:
                        // A quarter is three months, so an increment of 2 from 2024-01-15 gives
                        // `plusMonths(6)`, which is 2024-07-15.
                        result = ((DateTime) dateTime).plusMonths(3 * incrementValue);
                        break;
                    case MONTH:
                        // Joda month arithmetic clamps to the end of the target month: 2024-01-31
                        // plus one month gives 2024-02-29.
                        result = ((DateTime) dateTime).plusMonths(incrementValue);
                        break;
                    case WEEK:
                        result = ((DateTime) dateTime).plusWeeks(incrementValue);
                        break;
                    case DAY:
                        result = ((DateTime) dateTime).plusDays(incrementValue);
                        break;
                    case HOUR:
                        result = ((DateTime) dateTime).plusHours(incrementValue);
                        break;
                    case MINUTE:
                        result = ((DateTime) dateTime).plusMinutes(incrementValue);
                        break;
                    case SECOND:
                        result = ((DateTime) dateTime).plusSeconds(incrementValue);
                        break;
                    default:
                        throw new IllegalStateException("Unexpected date part: " + params.datePart);
                }
                // `DateTime.toString` prints ISO8601 with the zone offset, so the offset of the
                // parsed value is kept in the output.
                row.put(outCD, result.toString());
            } else if (dateTime instanceof LocalDateTime) {
                LocalDateTime result;
                switch(params.datePart) {
                    case YEAR:
                        result = ((LocalDateTime) dateTime).plusYears(incrementValue);
                        break;
                    case QUARTER:
                        result = ((LocalDateTime) dateTime).plusMonths(3 * incrementValue);
                        break;
                    case MONTH:
                        result = ((LocalDateTime) dateTime).plusMonths(incrementValue);
                        break;
                    case WEEK:
                        result = ((LocalDateTime) dateTime).plusWeeks(incrementValue);
                        break;
                    case DAY:
                        result = ((LocalDateTime) dateTime).plusDays(incrementValue);
                        break;
                    case HOUR:
                        result = ((LocalDateTime) dateTime).plusHours(incrementValue);
                        break;
                    case MINUTE:
                        result = ((LocalDateTime) dateTime).plusMinutes(incrementValue);
                        break;
                    case SECOND:
                        result = ((LocalDateTime) dateTime).plusSeconds(incrementValue);
                        break;
                    default:
                        throw new IllegalStateException("Unexpected date part: " + params.datePart);
                }
                // A value without a time zone is printed with the canonical no-timezone format, so
                // no offset is added to it.
                row.put(outCD, DatetimeNoTz.CANONICAL_FORMATTER.print(result));
            } else if (dateTime instanceof LocalDate) {
                LocalDate result;
                switch(params.datePart) {
                    // A date-only value accepts only the year, quarter, month, week and day parts.
                    // The finer parts fall through to the exception below, which stops the row
                    // instead of skipping it.
                    case YEAR:
                        result = ((LocalDate) dateTime).plusYears(incrementValue);
                        break;
                    case QUARTER:
                        result = ((LocalDate) dateTime).plusMonths(3 * incrementValue);
                        break;
                    case MONTH:
                        result = ((LocalDate) dateTime).plusMonths(incrementValue);
                        break;
                    case WEEK:
                        result = ((LocalDate) dateTime).plusWeeks(incrementValue);
                        break;
                    case DAY:
                        result = ((LocalDate) dateTime).plusDays(incrementValue);
                        break;
                    default:
                        // hour, minute and second cannot be added to a date-only value
                        throw new IllegalStateException("Unexpected date part: " + params.datePart);
                }
                // `LocalDate.toString` gives the ISO form `yyyy-MM-dd`, so a date stays a date
                // without a time part.
                row.put(outCD, result.toString());
            } else {
                // Any other kind of value from `asTemporal` fails the row instead of being passed
                // through.
                throw new IllegalStateException("Unexpected date type: " + dateTime.getClass().getCanonicalName());
            }
        }
    }

    @Override
    public void postProcess() throws Exception { }
}
