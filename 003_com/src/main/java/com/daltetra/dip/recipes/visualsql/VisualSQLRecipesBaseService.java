/*
 * Builds, selects and refines the execution engines that a visual SQL recipe can run on: stream or
 * disk-copy DSS, in-database SQL, Hive, Impala and Spark. initEngines (via addEngines) fills a
 * recipe status with one SQLBasedEngineStatus per engine, each carrying its SQL capabilities,
 * quoting characters and aggregate abilities. selectEngine then marks forbidden engines and picks
 * one: the user's choice first, then preferences, then input-based heuristics, then fallbacks.
 * getEngine runs both steps against a throwaway status, and adjustEngineStatus relabels engines
 * afterwards. Separate checkers validate computed columns and filters against the dialect that
 * getDialect derives from the engine type.
 */
package com.daltetra.dip.recipes.visualsql;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.h2.DatasetToH2Loader;
import com.daltetra.dip.dataflow.exec.h2.H2DB;
import com.daltetra.dip.dataflow.exec.h2.H2dbFactory;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSparkInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.BigQueryRecipeEngineHelper;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.DummySQLDialect;
import com.daltetra.dip.sql.H2V2SQLDialect;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLAggregateAbility;
import com.daltetra.dip.sql.SQLAggregateType;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. The injected DatasetsDAO is used for every dataset lookup and usability check;
 * the H2 factory is used only to build DSS query-based execution plans.
 */
@Service
public class VisualSQLRecipesBaseService {

    /**
     * Used to resolve FlowDatasets into Dataset models and passed to the ServiceUtils usability
     * checks.
     */
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected H2dbFactory h2dbFactory;


    /**
     * Per-project availability flags filled by getAppConfig. makeHiveEngineStatus and
     * makeImpalaEngineStatus read hiveEnabled and impalaEnabled to decide whether their engine is
     * installed at all.
     */
    public static class AppConfig {
        boolean sparkEnabled;
        boolean hiveEnabled;
        boolean impalaEnabled;
    }

    /**
     * An engine status extended with the SQL capabilities that the checks and query generation
     * rely on. The field defaults below apply unless a make* builder overrides them: distinct
     * select and full outer join are on, and the other capability flags are off.
     */
    public static final class SQLBasedEngineStatus extends RecipeEngineStatus {
        /**
         * True only for a DSS status whose queryBased flag is set, which is what h2ModeOn does.
         * makeDSSBasedEngineStatus sets queryBased to false, so a fresh DSS status is not in H2
         * mode. A null engine fails matchesEngineType first, so engine.queryBased is never read on
         * null.
         */
        public static boolean isH2Mode(SQLBasedEngineStatus engine) {
            return  matchesEngineType(engine, "DSS") && engine.queryBased;
        }

        public SQLBasedEngineStatus() {

        }

        public SQLBasedEngineStatus(String type, String engineLabel, String variant, String variantLabel, String label) {
            super(type, engineLabel, variant, variantLabel, label);
        }

        public boolean canAnalyticalFunctions = false;
        public boolean canStddevAsAnalyticalFunctions = false;
        public boolean canDistinctSelect = true;
        public boolean canNonEquiJoin = false;
        public boolean canFullOuterJoin = true;
        public boolean canDeduplicateJoinMatches;
        public boolean doNotSupportLeadLagWithWindow = false;
        /**
         * Only the DSS stream builder sets this to false. getDialect reads it to decide whether
         * DSS gets the H2 dialect or no dialect, and checkComputedColumnWithEngine reads it to
         * choose between GREL and SQL validation.
         */
        public boolean queryBased = true;
        public boolean expectLongRecipeStatusComputation = false;
        /**
         * Most builders replace this map with their dialect's abilities. The DSS builder fills
         * this default map in place, and h2ModeOn later replaces it.
         */
        public Map<SQLAggregateType, SQLAggregateAbility> aggregabilities = Maps.newHashMap();

        public String identifierQuotingCharacter;
        public String stringQuotingCharacter;

        /**
         * True for Hive and Impala. It is read through mustLowerCaseColumnsNames and only matters
         * when the payload asks to lower-case the schema if the engine requires it.
         */
        public boolean lowercasesColumnNames;

        public boolean lowercasesColumnNames() {
            return lowercasesColumnNames;
        }

        /**
         * Copied from the project's Spark settings, and only when Spark is enabled.
         */
        public boolean useNativeProcessors;
    }

    /**
     * Builds the Hive status. The engine is selectable only if the project has Hive and
     * ServiceUtils.canHive accepts the activity. Unlike Impala, a usable Hive engine is also
     * marked recommended.
     */
    public SQLBasedEngineStatus makeHiveEngineStatus(AuthCtx authCtx, JobActivity activity, AppConfig appConfig) throws Exception {
        SQLBasedEngineStatus ret = new SQLBasedEngineStatus("HIVE", "Hive", null, null, "Hive");
        ret.description = "Run on Hive";
        ret.canEngineAppend = false;
        ret.canAnalyticalFunctions = true;
        ret.canDeduplicateJoinMatches = true;
        ret.expectLongRecipeStatusComputation = true;
        ret.doNotSupportLeadLagWithWindow = true;
        ret.lowercasesColumnNames = true;
        // The dialect instance is only read for its quoting characters and aggregate abilities, so
        // the status describes the same SQL that HiveSQLDialect generates.
        SQLDialect dialect = new HiveSQLDialect();
        ret.identifierQuotingCharacter = dialect.getIdentifierQuoteChar();
        ret.stringQuotingCharacter = dialect.getStringQuoteChar();
        ret.aggregabilities = dialect.getAggregationAbilities();

        // There are two levels of failure. If Hive is missing, a fixed "Hive not found" message is
        // set; if Hive is installed but the activity cannot use it, the usability reason becomes
        // the message. Both cases get ERROR level, which the auto-selection lists skip.
        boolean isInstalled = appConfig.hiveEnabled;
        if (!isInstalled) {
            ret.isSelectable = false;
            ret.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
            ret.statusMessage = "Hive not found";
        } else {
            ServiceUtils.EngineUsability engineUsability = ServiceUtils.canHive(authCtx, activity, datasetsDAO);
            ret.isSelectable = engineUsability.canUse();
            if (!ret.isSelectable) {
                ret.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                ret.statusMessage = engineUsability.getReason();
            } else {
                ret.recommended = true;
            }
        }
        return ret;
    }

    /**
     * Same structure as the Hive builder, with Impala's dialect. It also allows non-equi joins,
     * does not set the no-append or long-computation flags, and never marks Impala as recommended.
     */
    public SQLBasedEngineStatus makeImpalaEngineStatus(AuthCtx authCtx, JobActivity activity, AppConfig appConfig) throws Exception {
        SQLBasedEngineStatus ret = new SQLBasedEngineStatus("IMPALA", "Impala", null, null, "Impala");
        ret.description = "Run on Impala";
        ret.canNonEquiJoin = true;
        ret.canAnalyticalFunctions = true;
        ret.canDeduplicateJoinMatches = true;
        SQLDialect dialect = new ImpalaSQLDialect();
        ret.identifierQuotingCharacter = dialect.getIdentifierQuoteChar();
        ret.stringQuotingCharacter = dialect.getStringQuoteChar();
        ret.aggregabilities = dialect.getAggregationAbilities();
        ret.lowercasesColumnNames = true;

        boolean isInstalled = appConfig.impalaEnabled;
        if (!isInstalled) {
            ret.isSelectable = false;
            ret.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
            ret.statusMessage = "Impala not found";
        } else {
            ServiceUtils.EngineUsability engineUsability = ServiceUtils.canImpala(authCtx, activity, datasetsDAO);
            ret.isSelectable = engineUsability.canUse();
            if (!ret.isSelectable) {
                ret.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                ret.statusMessage = engineUsability.getReason();
            }
        }
        return ret;
    }

    /**
     * Uses the default SPARK_SQL variant and its "Spark SQL" label.
     */
    public SQLBasedEngineStatus makeSparkSQLEngineStatus(AuthCtx authCtx, String projectKey) throws Exception {
        return makeSparkSQLEngineStatus(authCtx, projectKey, "SPARK_SQL", "Spark SQL");
    }

    /**
     * Availability comes from the project's cluster Spark settings rather than from AppConfig.
     * There is no further per-activity usability check, so when Spark is enabled the engine is
     * always selectable.
     */
    public SQLBasedEngineStatus makeSparkSQLEngineStatus(AuthCtx authCtx, String projectKey, String variantSpark, String variantLabel) throws Exception {
        SQLBasedEngineStatus ret = new SQLBasedEngineStatus("SPARK", "Spark", variantSpark, variantLabel, "Spark");
        ret.description = "Run on Spark";
        ret.canNonEquiJoin = true;
        ret.canDeduplicateJoinMatches = true;
        ret.canAnalyticalFunctions = true;
        ret.canStddevAsAnalyticalFunctions = true;
        ret.lowercasesColumnNames = false; // Spark-SQL returns the column names as is.
        ret.canEngineAppend = false;
        SQLDialect dialect = new SparkSQLDialect();
        ret.identifierQuotingCharacter = dialect.getIdentifierQuoteChar();
        ret.stringQuotingCharacter = dialect.getStringQuoteChar();
        ret.aggregabilities = dialect.getAggregationAbilities();

        // A new ClusterSelector is created on each call; getAppConfig performs the same project
        // lookup separately.
        ClusterSelector clusterSelector = new ClusterSelector();
        SparkSettings sparkSettings = clusterSelector.selectForProject(authCtx, projectKey).getSparkSettings();
        if(!sparkSettings.sparkEnabled) {
            ret.isSelectable = false;
            ret.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
            ret.statusMessage = "Spark not found";
        } else {
            ret.useNativeProcessors = sparkSettings.useNativeProcessors;
            ret.isSelectable = true;
        }
        return ret;
    }

    /**
     * Resolves the dialect from source datasets only, because useTargetDataset is false.
     */
    public SQLDialect getDialect(AuthCtx authCtx, JobActivity activity, RecipeEngineStatus engineStatus) throws IOException, SQLException, DKUSecurityException {
        return getDialect(authCtx, activity, engineStatus, false);
    }

    /**
     * queryBased is read only from SQLBasedEngineStatus. Any other status is treated as not
     * query-based, so a plain DSS status resolves to a null dialect.
     */
    public SQLDialect getDialect(AuthCtx authCtx, JobActivity activity, RecipeEngineStatus engineStatus, boolean useTargetDataset) throws IOException, SQLException, DKUSecurityException {
        boolean queryBased = false;
        if (engineStatus instanceof SQLBasedEngineStatus) {
            queryBased = ((SQLBasedEngineStatus)engineStatus).queryBased;
        }
        return getDialect(authCtx, activity, engineStatus.type, queryBased, useTargetDataset);
    }

    /**
     * Maps an engine type to a fresh dialect. It returns null for stream DSS, for unknown types,
     * and for SQL when no usable SQL table is found; callers such as checkFilter and
     * checkComputedColumn substitute DummySQLDialect for null. For example, type SQL with
     * useTargetDataset true and a non-SQL target yields null from the targets, so the first source
     * dataset is tried next.
     */
    private SQLDialect getDialect(AuthCtx authCtx, JobActivity activity, String engineType, boolean queryBased, boolean useTargetDataset) throws IOException, SQLException, DKUSecurityException {

        // Without this check, a null type would fail inside the string switch with a bare
        // NullPointerException; this gives the failure a message instead.
        Preconditions.checkNotNull(engineType, "Engine type not specified");

        switch (engineType) {
            case "HIVE":  return new HiveSQLDialect();
            case "IMPALA": return new ImpalaSQLDialect();
            case "SPARK": return new SparkSQLDialect();
            case "DSS": return queryBased ? new H2V2SQLDialect() : null;
            case "SQL": {
                SQLDialect dialect = null;
                if (useTargetDataset) {
                    dialect = getDialectFromSQLDatasetsUnsafe(authCtx, activity.getSubgraph().getTargetsDatasets());
                }
                if(dialect==null) {
                    dialect = getDialectFromSQLDatasetsUnsafe(authCtx, activity.getSubgraph().getSourceDatasets());
                }
                return dialect;
            }
            default: return null;
        }
    }

    /**
     * Only the first dataset of the list is inspected. An empty list, or a first dataset that is
     * not an SQL-able SQL table, yields null; otherwise the dialect of that dataset's connection
     * is returned.
     */
    private SQLDialect getDialectFromSQLDatasetsUnsafe(AuthCtx authCtx, List<FlowDataset> datasets) throws IOException, SQLException, DKUSecurityException {
        if (datasets.isEmpty()) {
            return null;
        }
        Dataset dataset = datasets.get(0).getMandatoryUnsafe(datasetsDAO);
        if (!DatasetInspector.isSQLAbleAndSQLTable(authCtx, dataset)) {
            return null;
        }
        AbstractSQLConnection conn = DatasetInspector.getDSSConnectionUnsafeForSQLAbleDatasetOrHive(authCtx, dataset);
        return conn.getDialect();
    }

    /**
     * Builds the in-database status. It is selectable only when ServiceUtils.canSQL accepts the
     * activity, and its capability flags then come from the dialect of the first source dataset's
     * connection.
     */
    public SQLBasedEngineStatus makeSQLEngineStatus(AuthCtx authCtx, JobActivity activity) throws Exception {
        SQLBasedEngineStatus ret = new SQLBasedEngineStatus("SQL", "SQL", "IN_DB", "In Database", "In-database (SQL)" );
        ret.description = "Run in database";
        ret.lowercasesColumnNames = false;

        ServiceUtils.EngineUsability sqlUsability = ServiceUtils.canSQL(authCtx, activity, datasetsDAO);
        ret.isSelectable = sqlUsability.canUse();
        if (!ret.isSelectable) {
            ret.markAsNonSelectable(sqlUsability.getReason(), RecipeEngineStatus.WarningLevel.ERROR);
        } else {
            // Passes queryBased and useTargetDataset as false, so the dialect comes from the
            // sources. A null result leaves quoting characters unset and the capability defaults
            // in place.
            SQLDialect dialect = getDialect(authCtx, activity, "SQL", false, false);
            if (dialect != null) {
                ret.identifierQuotingCharacter = dialect.getIdentifierQuoteChar();
                ret.stringQuotingCharacter = dialect.getStringQuoteChar();
                ret.canAnalyticalFunctions = dialect.canSQL99();
                ret.canStddevAsAnalyticalFunctions = dialect.canStddevAsAnalyticalFunctions();
                ret.aggregabilities = dialect.getAggregationAbilities();
            }

            // Join capabilities follow SQL99 support. With a null dialect, canAnalyticalFunctions
            // stays false, so all three become false, which overrides the canFullOuterJoin default
            // of true.
            ret.canNonEquiJoin = ret.canAnalyticalFunctions;
            ret.canFullOuterJoin = ret.canAnalyticalFunctions;
            ret.canDeduplicateJoinMatches = ret.canAnalyticalFunctions;
            ret.recommended = true;

            // An Athena flavor keeps SQL selectable and recommended but sets WARN level. The
            // preference loop in selectEngine needs OK level and so skips it, while the ordered
            // fallback list still accepts it because only ERROR is excluded there.
            DatasetInspector.SQLAbleFlavor flavor = ServiceUtils.getSQLAbleFlavor(authCtx, activity, datasetsDAO);
            if (flavor == DatasetInspector.SQLAbleFlavor.ATHENA) {
                ret.label = "Athena";
                ret.description = "Run with Athena and stream back results";
                ret.statusWarnLevel = RecipeEngineStatus.WarningLevel.WARN;
                ret.statusMessage = "Not recommended";
                ret.statusMessageDetails = "Athena is not optimized for data processing, but for querying, and is not recommended for recipes";
            }
        }

        return ret;
    }

    /**
     * Builds the stream DSS status. It is always selectable and not query-based, so getDialect
     * gives it no dialect until h2ModeOn switches it. Full outer joins and join-match
     * deduplication are off, and the aggregate abilities are set by hand below instead of coming
     * from a dialect.
     */
    public SQLBasedEngineStatus makeDSSBasedEngineStatus() {
        SQLBasedEngineStatus ret = new SQLBasedEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS");
        ret.description = "Run on stream";
        ret.isSelectable = true;
        ret.canDeduplicateJoinMatches = false;
        ret.canDistinctSelect = true;
        ret.canFullOuterJoin = false;
        ret.canNonEquiJoin = true;
        ret.queryBased = false;

        ret.canStddevAsAnalyticalFunctions = true;
        ret.canAnalyticalFunctions = true;
        // The ability entries differ only in the first constructor argument, which is false for
        // SUM, AVG, STDDEV, LEAD_DIFF and LAG_DIFF; MODE also has windowing turned off.
        ret.aggregabilities.put(SQLAggregateType.MIN, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.MAX, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.COUNT, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.DISTINCT, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.SUM, new SQLAggregateAbility(false, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        ret.aggregabilities.put(SQLAggregateType.AVG, new SQLAggregateAbility(false, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.STDDEV, new SQLAggregateAbility(false, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.FIRST, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.LAST, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.FIRST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.LAST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.RETRIEVE, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.LEAD, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.LAG, new SQLAggregateAbility(true, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.LEAD_DIFF, new SQLAggregateAbility(false, true, true, true));
        ret.aggregabilities.put(SQLAggregateType.LAG_DIFF, new SQLAggregateAbility(false, true, true, true));

        // The quoting characters come from the H2 dialect, the same dialect that getDialect
        // returns once h2ModeOn makes this status query-based.
        SQLDialect dialect = new H2V2SQLDialect();
        ret.identifierQuotingCharacter = dialect.getIdentifierQuoteChar();
        ret.stringQuotingCharacter = dialect.getStringQuoteChar();
        ret.lowercasesColumnNames = false;

        return ret;
    }

    /**
     * Switches a DSS stream status in place to the "Disk copy" H2 variant. Afterwards isH2Mode is
     * true and getDialect returns H2V2SQLDialect. Analytical functions are turned off, and the
     * hand-built aggregate map is replaced by the H2 dialect's. The status message and details
     * change only when shouldWarnUser is true.
     */
    public static void h2ModeOn(SQLBasedEngineStatus dssStatus, boolean shouldWarnUser, String warningMessage, String warningMessageDetails) {
        dssStatus.queryBased = true;
        dssStatus.canAnalyticalFunctions = false;
        dssStatus.variant = "DISK_COPY";
        dssStatus.variantLabel = "Disk copy";
        dssStatus.aggregabilities = new H2V2SQLDialect().getAggregationAbilities();
        if (shouldWarnUser) {
            dssStatus.setStatus(warningMessage, RecipeEngineStatus.WarningLevel.WARN);
            dssStatus.statusMessageDetails = warningMessageDetails;
        }
    }

    /**
     * Appends the engines in a fixed order: DSS, SQL, Hive, Impala, Spark. canUseEngine returns
     * the first entry of a matching type, so this order decides which entry it reads. Only Hive
     * and Impala go through the BigQuery helper, together with the output dataset.
     */
    private void addEngines(AuthCtx authCtx, JobActivity activity, RecipeStatus status, String projectKey) throws Exception {
        AppConfig appConfig = getAppConfig(authCtx, projectKey);
        // This is null when the activity has no target dataset, and it is passed to the BigQuery
        // helper as is.
        Dataset outputDataset = getOutputDataset(activity);

        // DSS engine
        SQLBasedEngineStatus dss = makeDSSBasedEngineStatus();
        status.engines.add(dss);

        // SQL engine
        SQLBasedEngineStatus inDatabase = makeSQLEngineStatus(authCtx, activity);
        status.engines.add(inDatabase);

        // Hive engine
        SQLBasedEngineStatus hive = makeHiveEngineStatus(authCtx, activity, appConfig);
        BigQueryRecipeEngineHelper.disableEngineForBigQuery(hive, outputDataset);
        status.engines.add(hive);

        // Impala engine
        SQLBasedEngineStatus impala = makeImpalaEngineStatus(authCtx, activity, appConfig);
        BigQueryRecipeEngineHelper.disableEngineForBigQuery(impala, outputDataset);
        status.engines.add(impala);

        // Spark engine
        SQLBasedEngineStatus spark = makeSparkSQLEngineStatus(authCtx, projectKey);
        status.engines.add(spark);
    }

    /**
     * Builds every engine and then adjusts all of them. An invalid recipe gives each engine the
     * same error status; otherwise a DSS engine that is already marked recommended gets a "Stream
     * (slow)" warning.
     */
    public void initEngines(AuthCtx authCtx, JobActivity activity, VisualSQLRecipeStatus status, String projectKey) throws Exception {
        addEngines(authCtx, activity, status, projectKey);
        for(RecipeEngineStatus engine: status.engines) {
            if(status.isInvalid()) {
                RecipeEngineStatus.setErrorStatus("Invalid recipe settings", engine);
            } else if (engine.recommended && "DSS".equals(engine.type)) {
                RecipeEngineStatus.setWarningStatus("Stream (slow)", engine);
            }
        }
    }

    /**
     * Runs three independent availability lookups for the project: Hive, Impala, and Spark through
     * the project's cluster selection.
     */
    public AppConfig getAppConfig(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        AppConfig config = new AppConfig();
        config.hiveEnabled = HiveConfigurator.hiveAvailable(authCtx, projectKey);
        config.impalaEnabled = ImpalaConfigurator.impalaAvailable(authCtx, projectKey);
        ClusterSelector clusterSelector = new ClusterSelector();
        SparkSettings sparkSettings = clusterSelector.selectForProject(authCtx, projectKey).getSparkSettings();
        config.sparkEnabled = sparkSettings.sparkEnabled;
        return config;
    }

    // for basic "static" checks without dataset schema
    public static void basicCheckComputedColumns(List<ComputedColumn> computedColumns, RecipeStatus.StepStatus stepStatus, SQLDialect dialect) {

        if(computedColumns==null||computedColumns.isEmpty()) {
            return;
        }

        for(int i=0; i<computedColumns.size();i++) {
            ComputedColumn compCol = computedColumns.get(i);
            int line = i+1; // lines are 1-based
            checkComputedColumn(stepStatus, compCol, line, dialect);
        }
    }

    /**
     * Validates one computed column's name, type and mode, adding fatal messages positioned at
     * (line, 0). It does not stop at the first problem, so one column can collect several
     * messages.
     */
    private static void checkComputedColumn(RecipeStatus.StepStatus stepStatus, ComputedColumn compCol, int line, SQLDialect dialect) {
        if(dialect==null) {
            dialect = new DummySQLDialect(); // no checks
        }

        // check column name
        if(StringUtils.isBlank(compCol.name)) {
            stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column has an empty name").withPos(line, 0));
        } else if(!dialect.isValidIdentifier(compCol.name)) {
            stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column name '" + compCol.name + "' is invalid").withPos(line, 0));
        }

        // check col.type
        try {
            // A type that Type.forName rejects is reported with the exception's message chain; the
            // null type check below is separate.
            Type.forName(compCol.type);
        } catch (IllegalArgumentException e) {
            stepStatus.addMessage(InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' has an unknown type: " + compCol.type, ExceptionUtils.getMessageWithCauses(e)).withPos(line, 0));
        }
        if(compCol.type == null) {
            stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' has an unknown type").withPos(line, 0));
        }

        // check col.mode
        if(compCol.mode == null) {
            stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' has an unkown mode: " + null).withPos(line, 0));
        }

    }

    public void checkComputedColumns(List<ComputedColumn> computedColumns, Schema schema, SQLBasedEngineStatus selectedEngine, SQLDialect dialect, boolean engineMustLowerColumnNames, RecipeStatus.StepStatus stepStatus) {
        if (computedColumns==null||computedColumns.isEmpty()){
            return;
        }
        Map<String, Set<Integer>> ccNames = new HashMap<>();
        Map<String, Set<Integer>> ccNamesLowercase = new HashMap<>();
        for(SchemaColumn sc : schema.getColumns()) {
            // The -1 sentinel makes a set reach size 2 when a single computed column collides with
            // an input column. It is never reported itself, because only lines of at least 1
            // produce messages.
            Set<Integer> inputSetLines = new HashSet<>(); inputSetLines.add(-1); //to identify nicely the input schema
            ccNames.put(sc.getName(), inputSetLines);
            Set<Integer> inputSetLinesLowered = new HashSet<>(); inputSetLinesLowered.add(-1); //to identify nicely the input schema (lower case)
            ccNamesLowercase.put(sc.getName().toLowerCase(), inputSetLinesLowered);
        }
        // checks
        for(int i=0; i<computedColumns.size();i++) {
            ComputedColumn compCol = computedColumns.get(i);
            int line = i+1; // lines are 1-based
            // A null name is kept as a null key in both HashMaps, so two unnamed columns are
            // counted as duplicates of each other.
            String ccNameLowered = compCol.name == null ? null : compCol.name.toLowerCase();

            if(!ccNames.containsKey(compCol.name)) {
                ccNames.put(compCol.name, new HashSet<>());
            }
            ccNames.get(compCol.name).add(line);

            if(!ccNamesLowercase.containsKey(ccNameLowered)) {
                ccNamesLowercase.put(ccNameLowered, new HashSet<>());
            }
            ccNamesLowercase.get(ccNameLowered).add(line);

            checkComputedColumn(stepStatus, compCol, line, dialect);

            // Reads selectedEngine.type directly, so callers must pass a non-null engine whenever
            // the list is non-empty; schema must likewise be non-null.
            checkComputedColumnWithEngine(compCol, line, schema, selectedEngine, dialect, stepStatus);
        }
        checkDuplicateNames(ccNames, ccNamesLowercase, engineMustLowerColumnNames, stepStatus);
    }

    /**
     * The strict check runs first so that the lower-case check can skip lines already reported;
     * each line then gets at most one duplicate message from the strict pass plus none from the
     * lower-case pass.
     */
    private void checkDuplicateNames(Map<String, Set<Integer>> ccNames, Map<String, Set<Integer>> ccNamesLowercase, boolean engineMustLowerColumnNames, RecipeStatus.StepStatus stepStatus) {
        Set<Integer> compColsInError = checkDuplicateNamesStrictCase(ccNames, stepStatus);
        checkDuplicateNamesLowerCase(ccNamesLowercase, engineMustLowerColumnNames, compColsInError, stepStatus);
    }

    private Set<Integer> checkDuplicateNamesStrictCase(Map<String, Set<Integer>> ccNames, RecipeStatus.StepStatus stepStatus) {
        Set<Integer> compColsInError = new HashSet<>();
        for(Map.Entry<String, Set<Integer>> entry: ccNames.entrySet()) {
            if(entry.getValue().size()>1) {
                for(int line: entry.getValue()) {
                    if(line>=1) {
                        compColsInError.add(line);
                        // The " with input schema" suffix is added when the colliding set contains
                        // the -1 sentinel.
                        String message = "Duplicate computed column name '" + entry.getKey() + "'" + (entry.getValue().contains(-1) ? " with input schema" : "");
                        stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, message).withPos(line, 0));
                    }
                }
            }
        }
        return compColsInError;
    }

    /**
     * Case-insensitive clashes are fatal only when the engine lowercases column names, because
     * then the names really collide in the output. Otherwise they are warnings. Lines already
     * reported by the strict pass are skipped.
     */
    private void checkDuplicateNamesLowerCase(Map<String, Set<Integer>> ccNamesLowercase, boolean engineMustLowerColumnNames, Set<Integer> compColsInError, RecipeStatus.StepStatus stepStatus) {
        for(Map.Entry<String, Set<Integer>> entry: ccNamesLowercase.entrySet()) {
            if (entry.getValue().size()>1) {
                for(int line: entry.getValue()) {
                    if(line>=1 && !compColsInError.contains(line)) {
                        String message = "Duplicate case-insensitive name '" + entry.getKey() + "'" + (entry.getValue().contains(-1) ? " with input schema" : "");
                        InfoMessage msg = engineMustLowerColumnNames ? InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, message) : InfoMessage.warning(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, message);
                        msg.withPos(line, 0);
                        stepStatus.addMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * A stream DSS engine (not H2) evaluates formulas itself. There, SQL-mode columns are
     * rejected, and any other mode must have a non-empty expression that parses against the schema
     * and does not need previous rows. The SQL, Hive, Impala, Spark and H2 engines instead build
     * the SQL expression through QueryGenerationUtils, and any IllegalArgumentException it throws
     * becomes a fatal message.
     */
    private void checkComputedColumnWithEngine(ComputedColumn compCol, int line, Schema schema, SQLBasedEngineStatus selectedEngine, SQLDialect dialect, RecipeStatus.StepStatus stepStatus) {
        if("DSS".equals(selectedEngine.type) && !selectedEngine.queryBased) {
            // We're not using H2
            if(compCol.mode == ComputedColumn.Mode.SQL) {
                stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' uses an incompatible mode '" + compCol.mode + "' for engine type (" + selectedEngine.type + ")").withPos(line, 0));
            } else {
                if(compCol.expr==null||StringUtils.isBlank(compCol.expr)) {
                    stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' has an empty formula").withPos(line, 0));
                } else {
                    try {
                        Expression expression = new Expression(compCol.expr, schema);
                        // An expression that parses is still rejected when it refers to earlier
                        // rows.
                        if(expression.requirePreviousRows()) {
                            String errorMsg = "Offset argument for val/strval/numval is not available in this context.";
                            stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' has an invalid expression: " + errorMsg).withPos(line, 0));
                        }
                    } catch(IllegalArgumentException e) {
                        stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, "Computed column '" + compCol.name + "' has an invalid expression '" + compCol.expr + "': " + ExceptionUtils.getMessageWithCauses(e)).withPos(line, 0));
                    }
                }
            }
        } else { // SQL OR H2
            try {
                QueryGenerationUtils.getComputedColumnExpr(compCol, dialect, schema);
            } catch (IllegalArgumentException e) {
                stepStatus.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN, ExceptionUtils.getMessageWithCauses(e)).withPos(line, 0));
            }
        }
    }

    /**
     * Returns the SQL text of an enabled filter, or null when the filter is absent, disabled or
     * fails before translation. The order is a schema check (only when the dataset is known), then
     * translation, then regex validation. Because the regex check runs last, an invalid pattern
     * still returns the translated SQL alongside the fatal message.
     */
    public String checkFilter(FilterDesc filterDesc, @Nullable Dataset inputDataset, SQLDialect dialect, RecipeStatus.StepStatus stepStatus, boolean translateFully) {
        logger.info("check filter translateFully=" + translateFully + " filterDesc=" + JSON.log(filterDesc));
        String filterSQLExpression = null;
        if (filterDesc != null && filterDesc.enabled) {
            // Without a dialect, DummySQLDialect is used and full translation is turned off, so a
            // partial translation is accepted rather than failing.
            if (dialect == null) {
                dialect = new DummySQLDialect();
                translateFully = false;
                logger.info("translateFully -> false");
            }
            try {
                if (inputDataset != null)
                    FilterDescUtils.checkAstWrtSchema(filterDesc, inputDataset.getSchema());
                filterSQLExpression = FilterDescUtils.getSQLExpression(filterDesc, dialect,inputDataset,translateFully);
                checkRegexp(filterDesc);
            } catch(Exception e) {
                stepStatus.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return filterSQLExpression;
    }

    /**
     * Only applies to the "&&" and "||" UI modes. Each condition whose operator parses as REGEX
     * and whose string is non-empty is compiled with java.util.regex. For example, "a(b" fails to
     * compile and is rethrown as "Invalid regular expression: a(b" with the syntax error as its
     * cause.
     */
    private void checkRegexp(FilterDesc filterDesc) throws Exception {
        if(filterDesc.uiData != null && ("&&".equals(filterDesc.uiData.mode) || "||".equals(filterDesc.uiData.mode))) {
            for(FilterDesc.FilterUiCondition filterUiCond: filterDesc.uiData.conditions) {
                if(filterUiCond .operator != null && FilterDesc.FilterUiOperator.fromRepr(filterUiCond .operator) == FilterDesc.FilterUiOperator.REGEX) {
                    if(!StringUtils.isEmpty(filterUiCond.string)) {
                        try {
                            Pattern.compile(filterUiCond.string);
                        } catch(PatternSyntaxException e) {
                            throw new Exception("Invalid regular expression: " + filterUiCond.string, e);
                        }
                    }
                }
            }
        }
    }

    private enum FilterExprType { GREL, SQL, AST, ES_QUERY_STRING }

    /**
     * Without uiData, the expression language decides: SQL, or GREL otherwise. With uiData, the
     * mode decides: CUSTOM maps to GREL, SQL to SQL, ES_QUERY_STRING to itself, and anything else,
     * such as "&&", to AST. When uiData is present its mode must be non-null.
     */
    private static FilterExprType getFilterExprType(FilterDesc filterDesc) {
        if (filterDesc.uiData == null) {
            // Filled from scratch
            if (filterDesc.getExpressionLanguage() == FilterDesc.ExpressionLanguage.SQL) {
                return FilterExprType.SQL;
            } else { // default type is GREL
                return FilterExprType.GREL;
            }
        } else {
            if(filterDesc.uiData.mode.equals("CUSTOM")) {
                return FilterExprType.GREL;
            } else if(filterDesc.uiData.mode.equals("SQL")) {
                return  FilterExprType.SQL;
            } else if(filterDesc.uiData.mode.equals("ES_QUERY_STRING")) {
                return FilterExprType.ES_QUERY_STRING;
            } else {
                return FilterExprType.AST;
            }
        }
    }

    /**
     * Checks that the filter can run on the given engine type. AST filters are translated to GREL
     * for DSS, or to SQL otherwise. GREL filters must translate fully to SQL on non-DSS engines.
     * SQL filters are rejected on DSS, and ES_QUERY_STRING is not checked. The regex check always
     * follows. The engine check compares only the type string, so an H2-mode DSS engine is handled
     * like stream DSS here.
     */
    public void checkFilterAnyEngine(FilterDesc filter, Dataset ds, RecipeStatus.StepStatus stepStatus, String engineType, SQLDialect dialect) {
        if(filter!=null && filter.enabled) {
            FilterExprType exprType = getFilterExprType(filter);
            switch (exprType) {
                case AST: {
                    try {
                        if (engineType.equals("DSS")) {
                            FilterDescUtils.translateAstToGrel(filter);
                        } else {
                            // On non-DSS engines, dialect must be non-null here; the SQL is
                            // rendered only when the dialect asks for its AST translation to be
                            // checked.
                            ExpressionBuilder builder = FilterDescUtils.translateAstToSql(filter, ds, true, dialect);
                            if (dialect.needsAstTranslationChecking())
                                builder.toSQL(dialect);
                        }
                    } catch (Throwable e) {
                        logger.error("Invalid filter", e);
                        stepStatus.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, ExceptionUtils.getMessageWithCauses(e));
                    }
                    break;
                }
                case GREL: {
                    if (!engineType.equals("DSS")) {
                        try {
                            // Needs a non-null dataset for its schema. Catching Throwable turns
                            // any translation failure, including Errors, into a fatal message on
                            // the step.
                            Expression expr = GrelExpression.build(FilterDescUtils.getGrelFilterExpression(filter), ds.getSchema());
                            GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect), ds.getSchema());
                            GrelTranslator.TranslationResult<String> tr = translator.translateToString(expr, false);
                            if (!tr.isFullyTranslated) {
                                stepStatus.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, "The filter expression is not fully translatable to SQL");
                            }
                        } catch (Throwable e) {
                            logger.error("Invalid filter", e);
                            stepStatus.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                    break;
                }
                case SQL: {
                    if(engineType.equals("DSS")) {
                        stepStatus.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, "Cannot filter with a SQL expression in DSS engine");
                    }
                    break;
                }
                default:
                    break;
            }
            try {
                checkRegexp(filter);
            } catch(Exception e) {
                stepStatus.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    /**
     * Sources that are not FlowDataset are skipped, so an activity with no dataset sources counts
     * as all-SQL. Each call reloads the datasets, and selectEngine may call it twice.
     */
    public boolean areAllInputDatasetsRealSQL(JobActivity activity) throws IOException {
        for (FlowComputable computable : activity.getSubgraph().getSourceDatasets()) {
            if(!(computable instanceof FlowDataset)) {
                continue;
            }
            FlowDataset fdsource = (FlowDataset)computable;
            Dataset dataset = fdsource.getMandatoryUnsafe(datasetsDAO);

            if(!DatasetInspector.isSQL(dataset)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches on the dataset type string "HDFS". With no dataset sources this is also true, but
     * selectEngine tests the SQL case first.
     */
    public boolean areAllInputDatasetsHDFS(JobActivity activity) throws IOException {
        for (FlowComputable computable : activity.getSubgraph().getSourceDatasets()) {
            if(!(computable instanceof FlowDataset)) {
                continue;
            }
            FlowDataset fdsource = (FlowDataset)computable;
            Dataset dataset = fdsource.getMandatoryUnsafe(datasetsDAO);

            if(!"HDFS".equals(dataset.getType())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Allows the final fallback to the DSS engine.
     */
    public void selectEngine(AuthCtx authCtx, JobActivity activity, String userSelected, RecipeStatus status, String recipeType, RecipeEnginesPreferenceConfig resolvedPreferences) throws IOException, DKUSecurityException {
        selectEngine(authCtx, activity, userSelected, status, recipeType, resolvedPreferences, true);
    }

    /**
     * Records the choice in status.selectedEngine. An explicit user choice is returned even if it
     * is forbidden or in error. Otherwise the steps, tried until one yields an engine, are: the
     * first preferred engine that is selectable and at OK level; SQL for all-SQL inputs; Hive for
     * all-HDFS inputs; Spark when a fast-path read looks likely; an ordered list that excludes
     * ERROR level; any selectable engine; and DSS if fallback is allowed. If fallback is not
     * allowed, the result can be null.
     */
    public void selectEngine(AuthCtx authCtx, JobActivity activity, String userSelected, RecipeStatus status, String recipeType, RecipeEnginesPreferenceConfig resolvedPreferences, boolean fallbackToDSSEnginePossible) throws IOException, DKUSecurityException {
        Map<String, SQLBasedEngineStatus> enginesIndex = new HashMap<>();
        for(RecipeEngineStatus engineStatus: status.engines) {
            // Every engine in status.engines must be a SQLBasedEngineStatus or the cast throws. If
            // two engines share a type, the later one replaces the earlier in the index.
            enginesIndex.put(engineStatus.type, (SQLBasedEngineStatus) engineStatus);
        }

        // Mark all forbidden engines as non-selectable
        List<String> forbiddenEngines = resolvedPreferences.getEffectiveForbidden(recipeType);
        // Forbidden types with no matching engine are ignored. Marking happens before the
        // user-choice branch, so a forbidden user choice is still returned, just flagged with an
        // error.
        for(String forbidden: forbiddenEngines) {
            SQLBasedEngineStatus engine = enginesIndex.get(forbidden);
            if(engine!=null) {
                engine.isSelectable = false;
                engine.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                engine.statusMessage = "Forbidden by configuration";
            }
        }

        SQLBasedEngineStatus selectedEngine = null;
        if (StringUtils.isNotBlank(userSelected)) {
            // User-selected engine
            selectedEngine = enginesIndex.get(userSelected);
            if(selectedEngine == null) {
                // An unknown type throws the exception built by ErrorContext.iae instead of
                // falling back to auto-selection.
                throw ErrorContext.iae("User requested unknown recipe engine: " + userSelected);
            }
            logger.info("User requested engine: " + selectedEngine.type);
        } else {
            // Compute sane default
            // Try user-prefered engines (but not already errored ones, we don't want to pick "forbidden by preferences" engines in case nothing is OK)
            List<String> userSpecifiedPreference = resolvedPreferences.getEffectivePreference(recipeType);
            if(userSpecifiedPreference.size() > 0) {
                for (String type: userSpecifiedPreference) {
                    SQLBasedEngineStatus res = enginesIndex.get(type);
                    // Requires both selectable and OK level, so WARN engines (such as an Athena
                    // SQL engine) and forbidden engines are passed over here.
                    if(res != null && res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                        logger.info("Using user-prefered engine: " + type);
                        selectedEngine = res;
                        break;
                    }
                }
            }
            if(selectedEngine == null) {
                logger.info("No user preference was usable, using heuristics");
            }

            if(selectedEngine == null && areAllInputDatasetsRealSQL(activity)) {
                SQLBasedEngineStatus sql = enginesIndex.get("SQL");
                if(sql != null && sql.isOK()) {
                    logger.info("SQL is possible and inputs are real SQL, using it");
                    selectedEngine = sql;
                }
            }

            if(selectedEngine == null && areAllInputDatasetsHDFS(activity)) {
                SQLBasedEngineStatus hive = enginesIndex.get("HIVE");
                if(hive != null && hive.isOK()) {
                    logger.info("Using Hive because input is HDFS");
                    selectedEngine = hive;
                }
            }

            // Smart heuristics: if Spark is likely to be fast-path-able, use it
            if(selectedEngine == null) {
                SQLBasedEngineStatus spark = enginesIndex.get("SPARK");
                if(spark != null && spark.isOK()) {
                    DatasetSparkInspector.SparkFastPathStatus sparkFPS = ServiceUtils.canLikelySparkFastPathRead(authCtx, activity, datasetsDAO);
                    logger.info("Spark fast-path status: " + JSON.log(sparkFPS));
                    if(sparkFPS.ok) {
                        logger.info("Using possible Spark because spark-fast-path-able");
                        selectedEngine = spark;
                    }
                }
            }

            // Otherwise, take the first non-errored engine in an order depending on the input datasets
            if (selectedEngine == null) {
                // The candidate order depends on the inputs, and any engine not at ERROR level is
                // accepted here, including WARN ones, without checking isSelectable. For example,
                // with mixed inputs and Hive at ERROR ("Hive not found"), a DSS engine at WARN is
                // chosen next.
                List<String> remainingEnginesToTry = new ArrayList<>();
                if(areAllInputDatasetsRealSQL(activity)) {
                    remainingEnginesToTry.add("HIVE");
                    remainingEnginesToTry.add("SQL");
                    remainingEnginesToTry.add("DSS");
                    remainingEnginesToTry.add("SPARK");
                    remainingEnginesToTry.add("IMPALA");
                } else if (areAllInputDatasetsHDFS(activity)) {
                    remainingEnginesToTry.add("HIVE");
                    remainingEnginesToTry.add("SPARK");
                    remainingEnginesToTry.add("IMPALA");
                    remainingEnginesToTry.add("DSS");
                    remainingEnginesToTry.add("SQL");
                } else {
                    remainingEnginesToTry.add("HIVE");
                    remainingEnginesToTry.add("DSS");
                    remainingEnginesToTry.add("SPARK");
                    remainingEnginesToTry.add("IMPALA");
                    remainingEnginesToTry.add("SQL");
                }
                for(String type: remainingEnginesToTry) {
                    if(enginesIndex.get(type) != null && enginesIndex.get(type).statusWarnLevel != RecipeEngineStatus.WarningLevel.ERROR) {
                        selectedEngine = enginesIndex.get(type);
                        logger.info("Auto-selected recipe engine: " + selectedEngine.type);
                        break;
                    }
                }
            }

            // alter the engine label to show that computation will fall-back to DSS
            ServiceUtils.alterSelectedEngineLabelIfFallbackMayHappen(activity, selectedEngine);

            // If everything failed, select the first selectable engine
            if(selectedEngine == null) {
                logger.info("All engines have ERROR status, just picking one that is selectable");
                // HashMap key iteration follows no preference order, so the engine picked here is
                // any selectable one regardless of warning level.
                for(String type: enginesIndex.keySet()) {
                    if(enginesIndex.get(type) != null && enginesIndex.get(type).isSelectable) {
                        selectedEngine = enginesIndex.get(type);
                        logger.info("Auto-selected recipe engine (among all-error): " + selectedEngine.type);
                        break;
                    }
                }
            }

            // If everything really failed, fall back to the DSS engine
            if(selectedEngine == null && fallbackToDSSEnginePossible) {
                logger.info("No engine could be auto-selected. Select DSS engine.");
                selectedEngine = enginesIndex.get("DSS");
                assert selectedEngine!=null;
            }
        }

        status.selectedEngine = selectedEngine;

    }
    /**
     * For Hive only, and only when the Hadoop flavor supports the MR execution engine, this adds
     * hive.execution.engine=mr to the payload's hiveconf list, changing the params in place. Other
     * engines are left untouched.
     */
    public void enableSimplifiedExplainPlan(SQLBasedEngineStatus selectedEngine, VisualSQLRecipePayloadParams params) {
        if(matchesEngineType(selectedEngine, "HIVE")) {
            if (!HadoopFlavorUtils.hiveSupportsMREngine()) {
                return;
            }

            logger.info("Not requiring the true explain plan, using MR Hive engine");
            params.engineParams.hive.hiveconf.add(new SimpleKeyValue("hive.execution.engine", "mr"));
        }
    }

    /**
     * True only when the payload asks to lower-case if required and the engine lowercases; a null
     * engine gives false.
     */
    public boolean mustLowerCaseColumnsNames(VisualSQLRecipePayloadParams params, SQLBasedEngineStatus selectedEngine) {
        boolean lowerCaseColumnsNames = false;
        if(params.engineParams.lowerCaseSchemaIfEngineRequiresIt) {
            lowerCaseColumnsNames = selectedEngine != null && selectedEngine.lowercasesColumnNames();
        }
        return lowerCaseColumnsNames;
    }


    /**
     * Runs the full build-and-select sequence against a throwaway status and returns the engine it
     * selects. engineType is passed as the user choice, so a blank value triggers auto-selection
     * with DSS fallback, and an unknown value throws.
     */
    public SQLBasedEngineStatus getEngine(AuthCtx authCtx, JobActivity activity, VisualSQLRecipePayloadParams params, String engineType) throws Exception {
        SerializedRecipe sr = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getModel();

        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(sr.projectKey, sr.type, params.enginesPreferences);

        // This anonymous subclass gathers only topLevelMessages, so the throwaway status reports
        // just its own top-level messages.
        VisualSQLRecipeStatus fakeStatus = new VisualSQLRecipeStatus() {
            @Override public InfoMessage.InfoMessages gatherAllMessages() {
                InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
                ret.mergeFrom(topLevelMessages);
                return ret;
            }
        };

        initEngines(authCtx, activity, fakeStatus, sr.projectKey);
        selectEngine(authCtx, activity, engineType, fakeStatus, sr.type, repc);
        return fakeStatus.getSelectedSQLBasedEngine();
    }

    /**
     * Overload for the base status type: a non-SQL status, or null (which fails instanceof), gives
     * false.
     */
    public boolean mustLowerCaseColumnsNames(VisualSQLRecipePayloadParams params, RecipeEngineStatus engine) throws Exception {
        boolean lowerCaseColumnsNames = false;
        if(params.engineParams.lowerCaseSchemaIfEngineRequiresIt && engine instanceof SQLBasedEngineStatus) {
            lowerCaseColumnsNames = ((SQLBasedEngineStatus) engine).lowercasesColumnNames();
        }
        return lowerCaseColumnsNames;
    }


    /**
     * Reads the first engine of the given type in list order; an absent type gives false. Each
     * engine's type must be non-null.
     */
    public boolean canUseEngine(String engineType, RecipeStatus status) {
        for (RecipeEngineStatus engine: status.engines) {
            if (engine.type.equals(engineType)) {
                return engine.isSelectable;
            }
        }
        return false;
    }

    /**
     * Dispatches on the engine type. SPARK throws NotImplementedException. For query-based DSS,
     * each input is loaded into an H2 test table and the plan is computed on the H2DB returned by
     * the last createTestTable call; no inputs, stream DSS and unknown types return null. The
     * try-with-resources closes the loader once the plan is computed or the switch is left.
     */
    public ExecutionPlanService.ExecutionPlan
    getExecutionPlan(AuthCtx authCtx, SQLBasedEngineStatus engine, SerializedRecipe sr, List<Dataset> inputDatasets, String sql, VisualSQLRecipeEngineParams engineParams) throws Exception {
        ExecutionPlanService executionPlanService = SpringUtils.getBean(ExecutionPlanService.class);
        switch (engine.type) {
            case "HIVE":
                return executionPlanService.getHiveExecutionPlan(sr, sql, authCtx, engineParams.hive);
            case "IMPALA":
                return executionPlanService.getImpalaExecutionPlan(sr, sql, authCtx, engineParams.impala);
            case "SQL":
                // The SQL branch receives a callable, runs it immediately and casts its result.
                return (ExecutionPlanService.ExecutionPlan) executionPlanService.getSqlExecutionPlan(sr, sql, authCtx).call();
            case "SPARK":
                throw new NotImplementedException("Spark execution plans not implemented");
            case "DSS": {
                if (engine.queryBased) {
                    try (DatasetToH2Loader h2Loader = new DatasetToH2Loader(authCtx, null, sr.getProjectKey(), h2dbFactory.createFor(sr.getProjectKey()))) {
                        H2DB db = null;
                        logger.info("Create H2DB");
                        for (Dataset ds : inputDatasets) {
                            db = h2Loader.createTestTable(ds);
                        }
                        if (db == null) {
                            break;
                        }
                        return executionPlanService.getExecutionPlan(db.getConn(), db.getConnData(), sql);
                    }
                } else {
                    break;
                }
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Warnings for the selected engine come first. The label downgrades then apply to the SQL and
     * Spark entries whether or not they are selected. Failures in the downgrades are logged, not
     * thrown.
     */
    public void adjustEngineStatus(AuthCtx authCtx, JobActivity activity, VisualSQLRecipeStatus status, String partialSQLExplanation) throws IOException {
        emitSpecificWarningsForHiveDatasets(activity, status);
        downgradeSQLEngineLabelIfNotFullSQL(authCtx, activity, status, partialSQLExplanation);
        downgradeSparkEngineLabelIfNotFastPath(authCtx, activity, status);
    }

    /**
     * Skips its checks when engineParams is null. The Hive CLI local engine is fatal unless
     * ServiceUtils.canHiveCLILocal accepts the activity. Spark without the global metastore gets a
     * warning when inputs could be optimized through it.
     */
    private void emitSpecificWarningsForHiveDatasets(JobActivity activity,
            VisualSQLRecipeStatus status) throws IOException {
        SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        if(matchesEngineType(selectedEngine, "HIVE")) {
            if(status.engineParams != null && status.engineParams.hive.executionEngine == HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL && !ServiceUtils.canHiveCLILocal(activity, datasetsDAO)) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_INVALID_HIVE_ENGINE, "The 'Hive CLI (Isolated metastore)' engine for Hive can only be used on HDFS inputs");
            }
        } else if(matchesEngineType(selectedEngine, "SPARK")) {
            if(status.engineParams != null && !status.engineParams.sparkSQL.useGlobalMetastore) {
                // check non-optimizable
                boolean optimizable = ServiceUtils.optimizableForGlobalMetastore(activity, datasetsDAO);
                if(optimizable) {
                    status.output.withWarning(RecipeCodes.WARN_RECIPE_SPARK_INDIRECT_HIVE, "Some input datasets will not be accessed directly by Spark until the recipe is set to use the global Hive metastore");
                }
            }
        }
    }

    /**
     * Only a selectable SQL entry at OK level is relabeled. When full SQL is not possible, the
     * label becomes "Partially in-database" and the caller's explanation is used as both the
     * variant label and the description.
     */
    private void downgradeSQLEngineLabelIfNotFullSQL(AuthCtx authCtx, JobActivity activity,
            VisualSQLRecipeStatus status, String explanation) {
        try {
            RecipeEngineStatus sql = RecipeStatus.getEngineByTypeAllowNonExisting(status.engines, "SQL");
            logger.info("SQL status " + JSON.log(sql));
            if(sql != null && sql.isSelectable && sql.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                logger.info("It's selectable");
                if(!ServiceUtils.canFullSQL(authCtx, activity, datasetsDAO).canUse()) {
                    logger.info("Cannot Full SQL");
                    sql.label = "Partially in-database";
                    sql.variantLabel = explanation;
                    sql.description = explanation;
                } else {
                    logger.info("Can Full SQL");
                }
            }

        } catch(Exception e) {
            logger.warn("Failed to mark SQL engine as downgraded", e);
        }
    }

    /**
     * Only a Spark entry that passes isOK is checked. When a fast-path read is unlikely, the label
     * becomes "Spark (slow)" unless mayFallbackToDSSEngine is TRUE; a null value counts as false.
     * In the fallback case only the variant label changes, with " (may fallback to DSS)" appended.
     */
    private void downgradeSparkEngineLabelIfNotFastPath(AuthCtx authCtx, JobActivity activity,
            VisualSQLRecipeStatus status) {
        try {
            RecipeEngineStatus spark = RecipeStatus.getEngineByTypeAllowNonExisting(status.engines, "SPARK");
            if(spark != null && spark.isOK()) {
                DatasetSparkInspector.SparkFastPathStatus sparkFPS = ServiceUtils.canLikelySparkFastPathRead(authCtx, activity, datasetsDAO);
                logger.info("Spark fast-path status: " + JSON.log(sparkFPS));
                if(!sparkFPS.ok) {
                    logger.info("Not spark-fast-path-able");
                    boolean isSparkAuto = spark.mayFallbackToDSSEngine != null ? spark.mayFallbackToDSSEngine : false;
                    if (!isSparkAuto) {
                        spark.label = "Spark (slow)";
                    }
                    spark.variantLabel = "Computation not fully distributed: " + sparkFPS.message + (isSparkAuto ? " (may fallback to DSS)" : "");
                    spark.description = spark.variantLabel;
                    spark.isSparkSlow = true;
                }
            }
        } catch(Exception e) {
            logger.warn("Failed to mark Spark engine as downgraded", e);
        }
    }

    /**
     * Returns the first target dataset, or null when targets are null or empty.
     */
    public Dataset getOutputDataset(JobActivity activity) throws IOException {
        List<FlowDataset> targetsDatasets = activity.getSubgraph().getTargetsDatasets();
        if(targetsDatasets != null && !targetsDatasets.isEmpty() ) {
            return targetsDatasets.get(0).getMandatory(datasetsDAO);
        }
        return null;
    }

    /**
     * Null-safe: a null engine never matches any type.
     */
    private static boolean matchesEngineType(SQLBasedEngineStatus engine, String type) {
        return engine!=null && type.equals(engine.type);
    }

    /**
     * Shared logger used by all methods.
     */
    private static final Logger logger = Logger.getLogger("dku.recipes.visualsql");
}
