/*
 * Builds a preprocessed copy of a Vertica table for in-database ML training or clustering. run
 * first asks needsTempTable whether filtering, distinct rows, imputation, rescaling or non-numeric
 * features require any work; if none do, the input table is returned as is. Otherwise getQuery
 * assembles one SELECT that remaps the target, one-hot encodes categorical features, fills missing
 * values and applies the filter. Project variables are then expanded in that SQL, and createView
 * materialises the result as a new table whose name is added to the caller's tempTables set. The
 * target mapping and the ignoreTarget flag, both fixed before run, decide how the target column
 * appears.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.vertica.InDatabaseMLDummifier.DummyVariable;
import com.daltetra.dip.analysis.ml.vertica.InDatabaseMLDummifier.DummyVariables;
import com.daltetra.dip.analysis.ml.vertica.InDatabaseMLHelper.SQLTableWithFilter;
import com.daltetra.dip.analysis.ml.vertica.InDatabaseMLPreprocessingDataCollector.PreprocessingData;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class VerticaMLPreprocessor {
    @Autowired
    VariablesService variablesService;

    /**
     * Shared by every instance; it renders the SQL built in getQuery and is passed to the filter
     * generation so both use Vertica syntax.
     */
    private static final VerticaSQLDialect dialect = new VerticaSQLDialect();
    private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    private ResolvedPreprocessingParams preprocessing;
    private String sessionId;
    private String targetVariable;
    /**
     * Source value to integer code for the target; stays null when no remapping is given, which
     * makes getQuery select the target column unchanged.
     */
    private Map<String, Integer> targetMapping;
    /**
     * Owned by the caller; run adds the name of every table it creates here.
     */
    private Set<String> tempTables;
    /**
     * Columns that must appear in the output even when no preprocessing step selects them.
     */
    private Set<String> forcedColumnSelection;
    private String projectKey;
    /**
     * When true, getQuery leaves the target column out of the output entirely.
     */
    private boolean ignoreTarget;
    private AuthCtx authCtx;

    /**
     * Prediction variant: a blank target is rejected with an IllegalArgumentException before any
     * mapping is built.
     */
    public VerticaMLPreprocessor(String sessionId, String targetVariable, ResolvedPredictionPreprocessingParams preprocessing, Set<String> tempTables, Set<String> forcedColumnSelection, AuthCtx authCtx, String projectKey) {
        this.sessionId = sessionId;
        this.targetVariable = targetVariable;
        this.preprocessing = preprocessing;
        this.tempTables = tempTables;
        this.forcedColumnSelection = forcedColumnSelection;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        if (StringUtils.isBlank(targetVariable)) {
            throw ErrorContext.iae("Target variable is required for prediction models");
        } else if (!ignoreTarget && preprocessing.target_remapping != null) {
            targetMapping = new HashMap<>();
            for (PredictionPreprocessingParams.MappingValue item : preprocessing.target_remapping) {
                targetMapping.put(item.sourceValue, item.mappedValue);
            }
        }
        // Autowiring comes last so that variablesService is injected before run can use it.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Clustering variant: targetVariable stays null, so getQuery never selects a target column.
     */
    public VerticaMLPreprocessor(String sessionId, ResolvedClusteringPreprocessingParams preprocessing, Set<String> tempTables, Set<String> forcedColumnSelection, AuthCtx authCtx, String projectKey) {
        this.sessionId = sessionId;
        this.preprocessing = preprocessing;
        this.tempTables = tempTables;
        this.forcedColumnSelection = forcedColumnSelection;
        this.authCtx = authCtx;
        this.projectKey = projectKey;

        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Only affects queries built by later calls to run.
     */
    public void setIgnoreTarget(boolean ignoreTarget) {
        this.ignoreTarget = ignoreTarget;
    }

    /**
     * The returned table carries a null filter because, when a table is created, its rows have
     * already been filtered and deduplicated.
     */
    public SQLTableWithFilter run(SQLTableWithFilter inputTable, PreprocessingData data) throws Exception {
        Map<String, FeaturePreprocessingParams> fpps = InDatabaseMLHelper.getFeaturePreprocessingParams(preprocessing);
        if (!needsTempTable(inputTable.filter, fpps)) {
            return inputTable;
        }

        String sql = getQuery(fpps, inputTable, data);

        VariablesContext vc = variablesService.getContext(projectKey);
        // Variables are expanded on the finished SQL, so they can appear in filters and imputation
        // expressions alike.
        String tempTableName = createView(inputTable, vc.expand(sql));
        tempTables.add(tempTableName);
        return new SQLTableWithFilter(inputTable.connectionName, inputTable.schemaName, tempTableName, null);
    }

    /**
     * Columns come out in this order: target, then features in fpps iteration order, then forced
     * columns. selectedColumns tracks only raw column names (target and numeric features), so
     * dummy aliases never block a forced column.
     */
    private String getQuery(Map<String, FeaturePreprocessingParams> fpps, SQLTableWithFilter inputTable,
            PreprocessingData data) throws Exception {
        SelectQueryBuilder mainBuilder = new SelectQueryBuilder();
        Set<String> selectedColumns = new HashSet<>();

        // Add remapped target if needed
        if (ignoreTarget || targetMapping == null || targetMapping.isEmpty()) {
            if (!ignoreTarget && StringUtils.isNotBlank(targetVariable)) {
                mainBuilder.select(targetVariable);
                selectedColumns.add(targetVariable);
            }
        } else {
            ExpressionBuilder mappedTarget = ef.caseWhen();
            ExpressionBuilder t = ef.col(targetVariable);
            // With the mapping {yes=1, no=0} this yields CASE WHEN target = 'yes' THEN 1 WHEN
            // target = 'no' THEN 0 ELSE -1 END aliased as the target. Keys are distinct, so the
            // HashMap order of the WHEN branches does not change the result.
            for (String value : targetMapping.keySet()) {
                mappedTarget = mappedTarget.caseWhen(t.eq(value), targetMapping.get(value));
            }
            // Any value missing from the mapping, including NULL, becomes -1.
            mappedTarget = mappedTarget.caseWhen(-1);
            mainBuilder.select(mappedTarget, targetVariable);
            selectedColumns.add(targetVariable);
        }

        for (FeaturePreprocessingParams fpp : fpps.values()) {
            // A feature counts as categorical exactly when dummy values were collected for it;
            // every other feature is passed through as a plain column.
            if (data.valuesForDummification.containsKey(fpp.name)) {
                // Categorical feature

                ExpressionBuilder col = ef.col(fpp.name);
                if (data.imputations.containsKey(fpp.name)) {
                    ExpressionBuilder replacement = ef.expr(data.imputations.get(fpp.name));
                    // The imputed expression replaces the column in every dummy test below, so a
                    // missing value is encoded as if it held the imputation value.
                    col = col.coalesce(replacement);
                }

                DummyVariables featDummies = data.valuesForDummification.get(fpp.name);
                for (DummyVariable dummy : featDummies.values) {
                    ExpressionBuilder checkValEb = col.eq(dummy);
                    // A null dummy value needs IS NULL because an equality comparison with NULL is
                    // never true in SQL; each dummy becomes a 1/0 column under its own alias.
                    mainBuilder.select(ef.caseWhen(dummy.value == null ? col.isnull() : col.eq(dummy.value), 1, 0), dummy.alias);
                }

                // The extra column gives 0 when the value is one of the known dummy values (or is
                // NULL and a null dummy exists) and 1 otherwise.
                if (featDummies.addOthers) {
                    Set<Object> values = new HashSet<>();
                    boolean hasNullValue = false;
                    for (DummyVariable dummy : featDummies.values) {
                        if (dummy.value == null) {
                            hasNullValue = true;
                        } else {
                            values.add(dummy.value);
                        }
                    }
                    String alias = InDatabaseMLDummifier.getSafeDummyOthersName(fpp.name).replace(":null",
                            ":__Others__");

                    ExpressionBuilder isOther = col.inList(values);
                    if (hasNullValue) {
                        isOther = col.isnull().or(isOther);
                    }

                    mainBuilder.select(ef.caseWhen(isOther, 0, 1), alias);
                }
            } else {
                // Non-categorical feature: kept under its own name, with missing values filled in
                // by the imputation expression when there is one.
                if (data.imputations.containsKey(fpp.name)) {
                    ExpressionBuilder replacement = ef.expr(data.imputations.get(fpp.name));
                    mainBuilder.select(ef.col(fpp.name).coalesce(replacement), fpp.name);
                    selectedColumns.add(fpp.name);
                } else {
                    mainBuilder.select(fpp.name);
                    selectedColumns.add(fpp.name);
                }
            }
        }

        // With distinct rows enabled, the filter is applied inside a subquery aliased
        // dku_unfiltered_table, and the outer SELECT reads from it.
        if (inputTable.filter != null && inputTable.filter.enabled && inputTable.filter.distinct) {
            SelectQueryBuilder inner = new SelectQueryBuilder();
            inner.from(inputTable.schemaName, inputTable.tableName, null);
            QueryGenerationUtils.preFilter(inner, inputTable.filter, dialect, null, false);
            mainBuilder.from(inner, "dku_unfiltered_table");
        } else {
            mainBuilder.from(inputTable.schemaName, inputTable.tableName, null);
            // Without distinct, the filter is added directly to the main query, and only when it
            // will actually filter anything.
            if (FilterDescUtils.willFilter(inputTable.filter)) {
                QueryGenerationUtils.preFilter(mainBuilder, inputTable.filter, dialect, null, false);
            }
        }

        // Add the forced columns that are not selected yet
        if (forcedColumnSelection != null) {
            for (String col : forcedColumnSelection) {
                if (!selectedColumns.contains(col)) {
                    mainBuilder.select(col);
                }
            }
        }

        return mainBuilder.toSQL(dialect);
    }

    /**
     * The result is a real table created with CREATE TABLE ... AS, not a view. Its name joins the
     * session id with a generated suffix, and any table with that name is dropped first so the
     * CREATE cannot collide. The schema prefix is added only when a schema is set.
     */
    private String createView(SQLTableWithFilter inputTable, String sql) throws Exception {
        String viewName = "DSS_preprocessing_" + sessionId + "_" + SecretKeyGenerator.generate(8);

        InDatabaseMLHelper.dropTableIfExists(inputTable.connectionName, inputTable.schemaName, viewName, authCtx, projectKey);
        LimitedTo200QueryExecutor.executeQuery(inputTable.connectionName,
                "CREATE TABLE " + ((inputTable.schemaName != null && !inputTable.schemaName.isEmpty())
                        ? (inputTable.schemaName + ".") : "")
                        + viewName + " AS \n" + sql, authCtx, projectKey);
        return viewName;
    }

    /**
     * An active filter or distinct setting always needs a table. Otherwise a numeric feature needs
     * one only when it imputes or rescales, and any non-numeric feature always does. No filter and
     * no features gives false.
     */
    private boolean needsTempTable(FilterDesc filter, Map<String, FeaturePreprocessingParams> fpps) {
        if (FilterDescUtils.willFilterOrDistinct(filter)) {
            return true;
        }
        for (FeaturePreprocessingParams fpp : fpps.values()) {
            if (fpp instanceof NumFeaturePreprocessingParams) {
                NumFeaturePreprocessingParams nfpp = (NumFeaturePreprocessingParams) fpp;
                if (nfpp.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.IMPUTE) {
                    return true;
                }
                if (nfpp.rescaling != NumFeaturePreprocessingParams.RescalingMethod.NONE) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }
}
