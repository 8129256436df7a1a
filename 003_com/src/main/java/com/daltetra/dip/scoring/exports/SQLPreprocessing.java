/*
 * Translates a fitted preprocessing pipeline into a chain of nested SQL SELECTs, so rows can be
 * prepared in the database the same way the model saw them. The entry point first backs up the
 * columns to keep, then converts temporal numeric features to seconds since a fixed epoch, then
 * casts string-typed numeric features to float. After that it turns each pipeline stage into
 * expressions on a shared Columns object. After each stage, the usual order is addExpression for
 * the new columns, then selectFrom to wrap the previous query in a new SELECT layer, then flatten
 * before the next stage builds on it. Stage helpers return the same Columns they were given, so
 * their changes accumulate.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.scoring.pipelines.Binarizer;
import com.daltetra.scoring.pipelines.CategoricalEncoder;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;
import com.daltetra.scoring.pipelines.DropRow;
import com.daltetra.scoring.pipelines.Dummifier;
import com.daltetra.scoring.pipelines.FeatureSelection;
import com.daltetra.scoring.pipelines.Flagger;
import com.daltetra.scoring.pipelines.ImputeWithValue;
import com.daltetra.scoring.pipelines.Interactions;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.Rescaler;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class SQLPreprocessing {

    private static Logger logger = Logger.getLogger("dku.sql.preprocessing");

    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Prefix for the copies of kept columns; for example a kept column "age" is also exposed as
     * "__dku_in_age", so its raw value survives stages that overwrite "age" under the same name.
     */
    static final String BACKUP_PREFIX = "__dku_in_";

    private static Columns backupColumns(Collection<String> columnsIn, Collection<String> toBackup) {
        Columns columns = new Columns(columnsIn);
        for (String s:toBackup) {
            columns.addExpression(EBF.col(s), BACKUP_PREFIX + s);
        }
        return columns;
    }

    /**
     * Pairs a query with the Columns that describe what it outputs, so the two are passed between
     * steps together.
     */
    static class SelectWithSchema {
        final SelectQueryBuilder query;
        final Columns columns;

        SelectWithSchema(SelectQueryBuilder query, Columns columns) {
            this.query = query;
            this.columns = columns;
        }
    }

    /**
     * Handles NUMERIC features whose schema column is STRING; features missing from the schema are
     * skipped here, whatever their role.
     */
    private static SelectWithSchema coerce(SelectWithSchema query, ResolvedPreprocessingParams params, Schema inputSchema) {
        List<SchemaColumn> toBeCastedStringToNumeric = Lists.newArrayList();
        for (Map.Entry<String, FeaturePreprocessingParams> feature : params.per_feature.entrySet()) {
            SchemaColumn schemaColumn = inputSchema.getColumn(feature.getKey());
            if (schemaColumn == null)
                continue;
            if (feature.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC && schemaColumn.getType() == Type.STRING) {
                toBeCastedStringToNumeric.add(schemaColumn); 
            }
        }
        Columns columns = query.columns;
        for (SchemaColumn column : toBeCastedStringToNumeric) {
            ExpressionBuilder col = EBF.col(column.getName());
            // Null and empty strings are mapped to a typed NULL before the cast, so an empty value
            // becomes NULL instead of being handed to the float cast.
            col = EBF.caseWhen(col.isNullOrEmptyString(), EBF.nullValue(column.getType(), column.getMaxLength()), col);
            col = col.castToFloat();
            columns.addExpression(col, column.getName());
        }
        SelectQueryBuilder sqb = columns.selectFrom(query.query);
        columns.flatten();
        return new SelectWithSchema(sqb, columns);
    }

    /**
     * Reference instant for temporal features: normalize stores them as seconds elapsed since this
     * UTC moment, and datetimeCyclicalQuery adds those seconds back to it to rebuild a date.
     */
    public static final DateTime EPOCH_FOR_DOCTOR = DKUtils.getISODateFormatter().withZoneUTC().parseDateTime("1900-01-01T00:00:00.000Z");

    /**
     * Only INPUT features are checked; a feature with another role that is absent from the schema
     * is ignored rather than rejected.
     */
    static SelectWithSchema normalize(SelectWithSchema query, ResolvedPreprocessingParams params, Dataset inputDataset, SQLDialect dialect) {
        List<SchemaColumn> toNormalize = Lists.newArrayList();
        Set<SchemaColumn> toCast = Sets.newHashSet();

        for (Map.Entry<String, FeaturePreprocessingParams> feature : params.per_feature.entrySet()) {
            SchemaColumn schemaColumn = inputDataset.getSchema().getColumn(feature.getKey());
            if (schemaColumn == null && feature.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
                throw new IllegalArgumentException("Feature '" + feature.getKey() + "' doesn't exist in the input");
            }
            if (feature.getValue().role == FeaturePreprocessingParams.Role.INPUT && feature.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC) {
                if (schemaColumn != null && schemaColumn.getType().isTemporal()) {
                    toNormalize.add(schemaColumn); 
                    // Temporal types other than DATE get their output type set and are cast to a
                    // date, so the date subtraction below works on the same kind of value for
                    // every temporal column.
                    if (schemaColumn.getType() != Type.DATE) {
                        toCast.add(schemaColumn);
                    }
                }
            }
        }
        if (toNormalize.isEmpty()) {
            // Returns early with the same query, so no extra SELECT layer is added when there is
            // nothing to convert.
            return query;
        }
        Columns columns = query.columns;
        for (SchemaColumn column : toNormalize) {
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(EBF.col(column.getName()), column, inputDataset.getParams(), inputDataset.isManaged(), dialect);
            if (toCast.contains(column)) {
                col.expr.outputType.dssType = column.getType();
                col = col.castToDate();
            }
            // Replaces the column under its own name with its offset in seconds from the epoch;
            // for example 1900-01-02T00:00:00Z becomes 86400.
            columns.addExpression(col.minusDate(EBF.cst(EPOCH_FOR_DOCTOR), "SECOND"), column.getName());
        }
        SelectQueryBuilder sqb = columns.selectFrom(query.query);
        columns.flatten();
        return new SelectWithSchema(sqb, columns);
    }

    /**
     * unrecordedValue is the value written into indicator columns (dummies, flags, binarized and
     * interaction columns) when the indicator is off; it is a Double and may be null.
     */
    public static SelectWithSchema preprocessingQuery(SQLDialect dialect, Dataset inputDataset, PreprocessingPipeline pipeline, ResolvedPreprocessingParams rppp,
            SelectQueryBuilder from, List<String> featureColumns, List<String> columnsToKeep, Double unrecordedValue) {
        SelectQueryBuilder sqb = from;
        Columns columns  = backupColumns(featureColumns, columnsToKeep);

        // normalize runs before the stages, so later steps such as the cyclical encoder receive
        // temporal columns already converted to seconds.
        SelectWithSchema normalized = normalize(new SelectWithSchema(sqb, columns), rppp, inputDataset, dialect);
        SelectWithSchema coerced = coerce(normalized, rppp, inputDataset.getSchema());
        sqb = coerced.query;
        columns = coerced.columns;

        logger.info("Sparse features unrecorded value: " + unrecordedValue);

        for (Processor step: pipeline.getStages()) {
            if (step instanceof Rescaler) {
                columns = rescalerQuery((Rescaler) step, columns);
            } else if (step instanceof Dummifier) {
                columns = dummifierQuery(dialect, (Dummifier) step, columns, unrecordedValue);
            }  else if (step instanceof ImputeWithValue) {
                columns = imputeQuery((ImputeWithValue) step, columns);
            } else if (step instanceof CategoricalEncoder) {
                columns = categoricalEncoderQuery((CategoricalEncoder) step, columns);
            } else if (step instanceof Flagger) {
                columns = flaggerQuery((Flagger) step, columns, unrecordedValue);
            } else if (step instanceof Binarizer) {
                columns = binarizerQuery((Binarizer) step, columns, unrecordedValue);
            } else if (step instanceof DatetimeCyclicalEncoder) {
                columns = datetimeCyclicalQuery((DatetimeCyclicalEncoder) step, columns);
            } else if (step instanceof Interactions) {
                columns = interactionsQuery((Interactions) step, columns, unrecordedValue);
            } else if (step instanceof DropRow) {
                // DropRow builds its own filtered layer; the shared selectFrom below then wraps it
                // in one more SELECT like any other stage.
                SelectWithSchema sws = dropRows(new SelectWithSchema(sqb, columns), (DropRow) step);
                columns = sws.columns;
                sqb = sws.query;
            } else if (step instanceof FeatureSelection.Drop) {
                // no op
                continue;
            } else {
                // Any stage type not handled above stops the translation instead of being silently
                // skipped.
                throw new UnsupportedOperationException("Step cannot be converted to SQL : " + step.getClass());
            }
            sqb = columns.selectFrom(sqb);
            columns.flatten();
        }
        return new SelectWithSchema(sqb, columns);
    }

    private static SelectWithSchema dropRows(SelectWithSchema query, DropRow dr) {
        String[] dropped = dr.getColumns();
        if (dropped.length == 0) {
            return query;
        }
        // The WHERE is attached to this new layer, so its column names refer to the inner query's
        // output, that is, the values before this step.
        SelectQueryBuilder sqb = query.columns.selectFrom(query.query);
        ExpressionBuilder where = EBF.col(dropped[0]).isnotnull();
        for (int i = 1 ; i < dropped.length ; i++) {
            where = where.and(EBF.col(dropped[i]).isnotnull());
        }
        sqb.where(where);
        query.columns.flatten();
        return new SelectWithSchema(sqb, query.columns);
    }

    private static Columns rescalerQuery(Rescaler step, Columns schema) {
        String[] columns = step.getColumns();
        double[] shifts = step.getShifts();
        double[] invScales = step.getInv_scales();
        for (int i = 0; i < columns.length; i++) {
            // Computes (x - shift) * invScale and writes it back under the same name; for example
            // shift 10, invScale 0.5 and x 14 give 2.
            ExpressionBuilder eb = EBF.col(columns[i]).minus(shifts[i]).time(invScales[i]);
            schema.addExpression(eb, columns[i]);
        }
        return schema;
    }

    private static Columns interactionsQuery(Interactions interactions, Columns schema, Double missingValue) {
        for (Interactions.Interaction i : interactions.interactions) {
            if (i instanceof Interactions.NumericalNumericalInteraction) {
                schema = numNumQuery((Interactions.NumericalNumericalInteraction) i, schema);
            } else if (i instanceof Interactions.NumericalCategoricalInteraction) {
                schema = numCatQuery((Interactions.NumericalCategoricalInteraction) i, schema, missingValue);
            } else {
                // Any interaction that is neither numerical-numerical nor numerical-categorical is
                // cast to the categorical-categorical kind.
                schema = catCatQuery((Interactions.CategoricalCategoricalInteraction) i, schema, missingValue);
            }
        }
        return schema;
    }

    private static Columns numNumQuery(Interactions.NumericalNumericalInteraction interaction, Columns schema) {
        ExpressionBuilder col = EBF.col(interaction.column_1).time(EBF.col(interaction.column_2));
        if (interaction.rescale) {
            // The optional rescale uses the same (value - shift) * invScale form as rescalerQuery,
            // applied to the product.
            col = col.minus(EBF.cst(interaction.shift)).time(EBF.cst(interaction.invScale));
        }
        schema.addExpression(col, interaction.outName);
        return schema;
    }

    private static Columns numCatQuery(Interactions.NumericalCategoricalInteraction interaction, Columns schema, Double missingValue) {
        for (String s : interaction.values) {
            // Null categories are replaced by "N/A" before comparing, so "N/A" can be one of the
            // listed levels.
            ExpressionBuilder col = EBF.col(interaction.cat).coalesce("N/A");
            // Each level gets its own column: it holds the numeric feature's value when the
            // category matches, otherwise missingValue.
            ExpressionBuilder dum = EBF.caseWhen().caseWhen(col.eq(s), EBF.col(interaction.num), missingValue);
            schema.addExpression(dum, interaction.outName(s));
        }
        return schema;
    }

    private static Columns catCatQuery(Interactions.CategoricalCategoricalInteraction interaction, Columns schema, Double missingValue) {
        for (Interactions.CategoricalCategoricalInteraction.StringPair p : interaction.values) {
            ExpressionBuilder col1 = EBF.col(interaction.column_1).coalesce("N/A");
            ExpressionBuilder col2 = EBF.col(interaction.column_2).coalesce("N/A");
            // 1.0 only when both columns match the pair at once, with nulls read as "N/A".
            ExpressionBuilder dum = EBF.caseWhen().caseWhen(col1.eq(p.a).and(col2.eq(p.b)), 1.0, missingValue);
            schema.addExpression(dum, interaction.outName(p));
        }
        return schema;
    }

    private static Columns dummifierQuery(SQLDialect dialect, Dummifier step, Columns schema, Double unrecordedValue) {
        String[] columns = step.getColumns();
        for (int i = 0; i < columns.length; i++) {
            // getLevels().get(i) holds the levels of columns[i]; each level yields one indicator
            // column that is 1.0 on an exact match and unrecordedValue otherwise.
            for (String s : (Set<String>) (Set) step.getLevels().get(i)) {
                ExpressionBuilder col = EBF.col(columns[i]);
                ExpressionBuilder dum = EBF.caseWhen().caseWhen(col.eq(s), 1.0, unrecordedValue);
                schema.addExpression(dum, Dummifier.dummifyName(columns[i], s));
            }
            ExpressionBuilder col = EBF.col(columns[i]);
            // NULL never equals a level, so nulls are caught by this separate "N/A" indicator
            // instead.
            ExpressionBuilder naDummy = EBF.caseWhen().caseWhen(col.isnull(), 1.0, unrecordedValue);
            schema.addExpression(naDummy, Dummifier.dummifyName(columns[i], "N/A"));

            if (step.getWithOthers()[i]) {
                // The "__Others__" indicator is 1.0 only for a non-null value outside the level
                // list; for example with levels {a, b}, the value "c" sets only this column to
                // 1.0. The cast to string lets the value be compared with the string levels.
                ExpressionBuilder otherDummies = EBF.caseWhen(col.castToString(dialect.getDefaultVarcharLen()).inList((Collection) step.getLevels().get(i)).or(col.isnull()), unrecordedValue, 1.0);
                schema.addExpression(otherDummies, Dummifier.dummifyName(columns[i], "__Others__"));
            }
        }
        return schema;
    }

    private static Columns imputeQuery(ImputeWithValue step, Columns columns) {
        for (Map.Entry<String, Object> e: step.getColumnMapping().entrySet()) {
            // COALESCE keeps existing values and fills NULL with the imputed value, under the same
            // column name.
            ExpressionBuilder eb = EBF.col(e.getKey()).coalesce(e.getValue());
            columns.addExpression(eb, e.getKey());
        }
        return columns;
    }

    private static Columns categoricalEncoderQuery(CategoricalEncoder step, Columns schema) {
        String[] columns = step.getColumns();
        List<Map<String, double[]>> values = step.getEncodings();
        double[][] defaults = step.getDefaults();
        String[][] outputNames = step.getOutputNames();
        for (int i = 0; i < columns.length; i++) {
            // One CASE per output dimension of columns[i]; each category's value array is expected
            // to have as many entries as outputNames[i].
            ExpressionBuilder[] eb = new ExpressionBuilder[outputNames[i].length];
            for (int j = 0; j < eb.length; j++) {
                eb[j] = EBF.caseWhen();
            }
            for (Map.Entry<String, double[]> e : values.get(i).entrySet()) {
                double[] vals = e.getValue();
                // The "_default_" entry is skipped as a category; the fallback comes from
                // defaults[i] instead.
                if (Objects.equals(e.getKey(), "_default_")) {
                    continue;
                }
                for (int j = 0; j < vals.length; j++) {
                    // For example if "red" encodes to [0.2, 0.8], output j=0 gets WHEN col = 'red'
                    // THEN 0.2 and output j=1 gets WHEN col = 'red' THEN 0.8.
                    eb[j] = eb[j].caseWhen(EBF.col(columns[i]).eq(e.getKey()), vals[j]);
                }
            }
            for (int j = 0; j < eb.length; j++) {
                // Values that match no category, including NULL, fall through to defaults[i][j].
                eb[j] = eb[j].caseWhen(defaults[i][j]);
                schema.addExpression(eb[j], outputNames[i][j]);
            }
        }
        return schema;
    }

    private static Columns flaggerQuery(Flagger step, Columns columns, Double missingValue) {
        String[] cols = step.getColumns();
        String[] out = step.getOutputNames();

        for (int i=0; i < cols.length; i++) {
            // The flag reads missingValue for a NULL input and 1.0 for any present value.
            columns.addExpression(EBF.caseWhen().caseWhen(EBF.col(cols[i]).isnull(), missingValue, 1.0), out[i]);
        }
        return columns;
    }

    private static Columns binarizerQuery(Binarizer step, Columns columns, Double missingValue) {
        String[] cols = step.getColumns();
        String[] out = step.getOutputColumns();
        double[] thresholds = step.getThresholds();

        for (int i=0; i < cols.length; i++) {
            // The comparison is strict, so a value equal to the threshold gives missingValue; a
            // NULL input makes the comparison not true and also falls to missingValue.
            columns.addExpression(EBF.caseWhen().caseWhen(EBF.col(cols[i]).gt(thresholds[i]), 1.0, missingValue), out[i]);
        }
        return columns;
    }

    private static Columns datetimeCyclicalQuery(DatetimeCyclicalEncoder step, Columns columns) {
        for (Map.Entry<String, Set<DatetimeCyclicalEncoder.Period>> entry : step.mapping.entrySet()) {
            String column = entry.getKey();
            for (DatetimeCyclicalEncoder.Period period : entry.getValue()) {
                // The column holds seconds since the epoch (set by normalize), so adding them to
                // the epoch rebuilds the actual date.
                ExpressionBuilder date = EBF.cst(EPOCH_FOR_DOCTOR).dateAdd(EBF.col(column), "SECOND");
                // Phase = seconds since the start of the current period * 2π / period length; for
                // example a value halfway through the period gives phase π, so sin is 0 and cos is
                // -1.
                ExpressionBuilder expr = date.minusDate(date.dateTrunc(period.name()), "SECOND").time(2, Math.PI).div(period.durationInSeconds);
                // Output names follow "datetime_cyclical:<column>:<period in lower case>:" plus
                // "sin" or "cos", one pair for each period of each column.
                String prefix = "datetime_cyclical:" + column + ":" + period.name().toLowerCase(Locale.ROOT) + ":";
                columns.addExpression(expr.sin(), prefix + "sin");
                columns.addExpression(expr.cos(), prefix + "cos");
            }
        }
        return columns;
    }
}
