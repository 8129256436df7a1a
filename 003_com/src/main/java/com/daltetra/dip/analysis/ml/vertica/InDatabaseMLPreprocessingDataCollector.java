/*
 * Gathers, through SQL queries on the input table (filtered first when its filter is enabled), the
 * values needed to preprocess features inside the database: imputation values for missing data and
 * the category values used for dummification. getPreprocessingData runs computeImputationValues
 * first, which also writes each map key into its params' name field, and then
 * getValuesForDummification, which reads those names. Both steps fill instance fields, and
 * getPreprocessingData copies those fields into a PreprocessingData result, so a second call on
 * the same instance replaces the earlier results. Every query comes from getQueryBuilder, is
 * expanded with the project's variables context and runs through LimitedTo200QueryExecutor on the
 * input table's connection.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class InDatabaseMLPreprocessingDataCollector {

    /**
     * Result holder. features lists the columns a model sees, with one alias per dummy value in
     * place of each dummified categorical column. numericalFeatures lists every non-categorical
     * feature. imputations maps a feature to its fill value: quoted SQL string literals for
     * categorical features, unquoted numeric text for numeric ones.
     */
    public static class PreprocessingData {
        public List<String> features;
        public Map<String, InDatabaseMLDummifier.DummyVariables> valuesForDummification;
        public Map<String, String> imputations;
        public List<String> numericalFeatures;
    }

    @Autowired
    private VariablesService variablesService;
    
    private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
    private InDatabaseMLHelper.SQLTableWithFilter inputTable;
    private SQLDialect dialect;
    private Map<String, String> imputations;
    private Map<String, InDatabaseMLDummifier.DummyVariables> valuesForDummification;
    private List<String> actualFeatures;
    private List<String> numericalFeatures;
    private AuthCtx authCtx;

    /**
     * The collector is created with new, so SpringUtils injects variablesService here; without
     * this, every query would fail on a null service.
     */
    public InDatabaseMLPreprocessingDataCollector(InDatabaseMLHelper.SQLTableWithFilter inputTable, VerticaSQLDialect dialect, AuthCtx authCtx) {
        this.dialect = dialect;
        this.inputTable = inputTable;
        this.authCtx = authCtx;
        SpringUtils.getInstance().autowire(this);
    }
    /**
     * The order of the two calls matters, because getValuesForDummification reads fpp.name, which
     * computeImputationValues has just set from the map key. An empty map runs no queries and
     * yields empty lists and maps.
     */
    public PreprocessingData getPreprocessingData(Map<String, FeaturePreprocessingParams> fpps, String projectKey) throws Exception {

        computeImputationValues(fpps, projectKey);
        getValuesForDummification(fpps, projectKey);

        PreprocessingData res = new PreprocessingData();
        res.features = actualFeatures;
        res.imputations = imputations;
        res.valuesForDummification = valuesForDummification;
        res.numericalFeatures = numericalFeatures;
        return res;
    }

    /**
     * Groups by the column, counts each value, sorts by that count in descending order and keeps
     * one row, then returns its first cell. For example, the values a, a, b give a. Under standard
     * SQL, COUNT(column) is 0 for the null group, so null only wins when no non-null value exists.
     * Ties go to whichever row the database returns first, and an empty result throws from
     * rows.get(0).
     */
    private String getModeValue(FeaturePreprocessingParams fpp, AuthCtx authctx, String projectKey) throws Exception {
        SelectQueryBuilder qb = getQueryBuilder();
        qb.select(fpp.name);
        qb.select(ef.col(fpp.name).count(), fpp.name + "__count");
        qb.group(fpp.name);
        qb.order(fpp.name + "__count", QueryAst.OrderType.DESC);
        qb.limit(1L);
        VariablesContext vc = variablesService.getContext(projectKey);
        String sql = qb.toSQL(dialect);
        QueryRunResult queryRunResult = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, vc.expand(sql), authCtx, projectKey);
        return queryRunResult.rows.get(0)[0];
    }

    /**
     * Runs one aggregate query per feature and returns the single cell, which is the column's
     * median over the table or over the filtered rows.
     */
    private String getMedianValue(FeaturePreprocessingParams fpp, AuthCtx authctx, String projectKey) throws Exception {
        SelectQueryBuilder qb = getQueryBuilder();
        qb.select(ef.col(fpp.name).median(), fpp.name + "__median");
        qb.limit(1L);
        VariablesContext vc = variablesService.getContext(projectKey);
        String sql = qb.toSQL(dialect);
        QueryRunResult queryRunResult = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, vc.expand(sql), authCtx, projectKey);
        return queryRunResult.rows.get(0)[0];
    }

    /**
     * When the filter is enabled, the filtered select becomes a subquery aliased
     * dku_unfiltered_table, so the outer aggregates only see the filtered rows. Each call returns
     * a fresh builder, so callers can add their own select columns.
     */
    private SelectQueryBuilder getQueryBuilder() {
        SelectQueryBuilder qb = new SelectQueryBuilder();
        if (inputTable.filter != null && inputTable.filter.enabled) {
            SelectQueryBuilder inner = new SelectQueryBuilder();
            inner.from(inputTable.schemaName, inputTable.tableName, null);
            QueryGenerationUtils.preFilter(inner, inputTable.filter, dialect, null, false);
            qb.from(inner, "dku_unfiltered_table");
        } else {
            qb.from(inputTable.schemaName, inputTable.tableName, null);
        }
        return qb;
    }

    /**
     * MEAN imputations are batched into one query with one avg column per feature. CONSTANT values
     * are stored at once, and MEDIAN runs its own query for each feature. featuresToImpute is
     * appended in the same order as the select columns, which lets column i of the result map to
     * feature i. For example, x and y both set to MEAN give SELECT avg(x) AS x__avg, avg(y) AS
     * y__avg, and a row [3.5, 7] stores x→3.5 and y→7.
     */
    private void computeImputationValues(Map<String, FeaturePreprocessingParams> fpps, String projectKey) throws Exception {
        SelectQueryBuilder qb = getQueryBuilder();
        List<String> featuresToImpute = new ArrayList<>();
        imputations = new HashMap<>();
        for (String name : fpps.keySet()) {
            FeaturePreprocessingParams fpp = fpps.get(name);
            // This mutates the caller's params objects. The mode and median helpers, and the later
            // dummification step, take the column name from this field.
            fpp.name = name;
            if (fpp instanceof NumFeaturePreprocessingParams) {
                NumFeaturePreprocessingParams nfpp = (NumFeaturePreprocessingParams) fpp;
                if (nfpp.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE) {
                    logger.info(fpp.name + " : NumFeaturePreprocessingParams impute" + nfpp.missing_impute_with);
                    switch (nfpp.missing_impute_with) {
                        case CONSTANT:
                            // Numeric constants are stored unquoted so they can be inlined as
                            // numbers.
                            imputations.put(fpp.name, String.valueOf(nfpp.impute_constant_value));
                            break;
                        case MEAN:
                            qb.select(ef.col(fpp.name).avg(), fpp.name + "__avg");
                            featuresToImpute.add(fpp.name);
                            break;
                        case MEDIAN:
                            imputations.put(fpp.name, getMedianValue(fpp, authCtx, projectKey));
                            break;
                        // Other numeric impute methods record no imputation here.
                        default:
                            break;
                    }
                }
            } else if (fpp instanceof CatFeaturePreprocessingParams) {
                CatFeaturePreprocessingParams cfpp = (CatFeaturePreprocessingParams) fpp;
                if (cfpp.missing_handling == CatFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE) {
                    logger.info(fpp.name + " : CatFeaturePreprocessingParams impute" + cfpp.missing_impute_with);
                    switch (cfpp.missing_impute_with) {
                        case CONSTANT:
                            // Categorical values are quoted by the dialect so they can be inlined
                            // as SQL string literals.
                            imputations.put(fpp.name, dialect.quoteString(cfpp.impute_constant_value));
                            break;
                        case MODE:
                            imputations.put(fpp.name, dialect.quoteString(getModeValue(fpp, authCtx, projectKey)));
                            break;
                    }
                }
            } else if (fpp instanceof TextFeaturePreprocessingParams) {
                logger.info(fpp.name + " : text");
                // Any text feature aborts the whole collection with a coded error, and no partial
                // result is returned.
                throw new CodedException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Text features handling is not supported by this engine");

            }
        }

        // This skips the batched query when no feature uses MEAN, because the builder would
        // otherwise have no select columns.
        if (!featuresToImpute.isEmpty()) {
            String sql = qb.toSQL(dialect);
            VariablesContext vc = variablesService.getContext(projectKey);
            QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName, vc.expand(sql), authCtx, projectKey);
            for (int i = 0; i < featuresToImpute.size(); i++) {
                imputations.put(featuresToImpute.get(i), res.rows.get(0)[i]);
            }
        }
    }

    /**
     * A dummified categorical column is replaced by one alias per dummy value, while other
     * categorical columns keep their name. Everything non-categorical is listed both as a feature
     * and as numerical. Feature order follows the iteration order of fpps.values(), and a new
     * dummifier is created for each dummified column. The returned map is also stored in the
     * field, which is what getPreprocessingData uses.
     */
    private Map<String, InDatabaseMLDummifier.DummyVariables> getValuesForDummification(Map<String, FeaturePreprocessingParams> fpps, String projectKey) throws Exception {
        valuesForDummification = new HashMap<>();
        actualFeatures = new ArrayList<>();
        numericalFeatures = new ArrayList<>();
        for (FeaturePreprocessingParams fpp : fpps.values()) {
            if (fpp instanceof CatFeaturePreprocessingParams) {
                CatFeaturePreprocessingParams cfpp = (CatFeaturePreprocessingParams) fpp;
                if (cfpp.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY) {
                    InDatabaseMLDummifier dummifier = new InDatabaseMLDummifier(inputTable.connectionName, dialect, inputTable, authCtx);
                    InDatabaseMLDummifier.DummyVariables dummyVariables = dummifier.getValues(fpp.name, projectKey);
                    valuesForDummification.put(fpp.name, dummyVariables);
                    for (InDatabaseMLDummifier.DummyVariable dummy : dummyVariables.values) {
                        actualFeatures.add(dummy.alias);
                    }
                    // This is checked only when JVM assertions are enabled. No alias is added for
                    // an "others" bucket, so such a bucket would have no matching feature.
                    assert !dummyVariables.addOthers;
                } else {
                    actualFeatures.add(fpp.name);
                }
            } else {
                numericalFeatures.add(fpp.name);
                actualFeatures.add(fpp.name);
            }
        }

        return valuesForDummification;
    }


    private static Logger logger = Logger.getLogger("dku.analysis.vertica");
}
