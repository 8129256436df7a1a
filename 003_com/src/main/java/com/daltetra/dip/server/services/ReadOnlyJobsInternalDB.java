package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    /**
     * Used both to resolve the database file and as the two name arguments to the base service.
     * Changing it changes which file is opened.
     */
    public static final String DB_NAME = "jobs";
    /**
     * Passed unchanged by both constructors. This class has no schema setup of its own to bring a
     * database to this version.
     */
    private static final int SCHEMA_VERSION = 17;
    public static final String NULL_AS_STRING = "__null__";

    /**
     * The constructor is private, so only code inside ReadOnlyJobsInternalDB can create one. Both
     * fields are final.
     */
    public static class ScenarioLastRun {
        public final long end;
        public final ReportItem.Outcome outcome;

        private ScenarioLastRun(long end, ReportItem.Outcome outcome) {
            this.end = end;
            this.outcome = outcome;
        }
    }

    private String fromScenarioWithTriggerFire = "";

    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    // general
    static final String NOT_PARTITIONED = "NP";
    public static final String PARTITION_COLUMN = "PARTITION";

    public static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    public static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    public static final String TIME_COMPUTE_COLUMN = "TIME_COMPUTE";

    // jobs
    public static final String JOB_TABLE = "JOB";
    public static final String JOB_PROJECT_KEY_COLUMN = "JOB_PROJECT_KEY";
    /**
     * This same instance is the first element of jobIdColumns and, through it, of
     * activityIdColumns.
     */
    private static final SchemaColumn JOB_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(JOB_PROJECT_KEY_COLUMN, Type.STRING);
    static final String STATE_COLUMN = "STATE";
    private static final SchemaColumn STATE_SCHEMA_COLUMN = new SchemaColumn(STATE_COLUMN, Type.STRING);

    // scenario runs
    public static final String SCENARIO_RUNS_TABLE = "SCENARIO_RUNS";
    public static final String TRIGGER_FIRES_TABLE = "TRIGGER_FIRES";
    public static final String STEP_RUNS_TABLE = "STEP_RUNS";

    // flow obj met/checks sessions
    public static final String FLOW_OBJECT_ACTION_TABLE = "FLOW_OBJECT_ACTION";
    public static final String FLOW_OBJECT_ACTION_HISTORY_TABLE = "FLOW_OBJECT_ACTION_HISTORY";

    public static final String METRICS_SESSIONS_TABLE = "METRICS_SESSIONS";
    public static final String METRICS_HISTORY_TABLE = "METRICS_HISTORY";
    public static final String METRICS_LAST_TABLE = "METRICS_LAST";
    public static final String SESSION_INDEX_COLUMN = "SESSION_INDEX";
    public static final String METRIC_ID_COLUMN = "METRIC_ID";

    public static final String CHECKS_SESSIONS_TABLE = "CHECKS_SESSIONS";
    public static final String CHECKS_HISTORY_TABLE = "CHECKS_HISTORY";
    public static final String CHECKS_LAST_TABLE = "CHECKS_LAST";

    public static final String NAME_COLUMN = "NAME";

    // null handling in 'lasts' tables
    static final String FLOW_OBJECT_ACTION_NULLS_TABLE = "FLOW_OBJECT_ACTION_NULLS";
    static final String METRICS_LAST_NULLS_TABLE = "METRICS_LAST_NULLS";
    static final String CHECKS_LAST_NULLS_TABLE = "CHECKS_LAST_NULLS";


    // shared columns
    private static final String DELETED_COLUMN = "DELETED";
    static final String STABLE_STATE_COLUMN = "STABLE_STATE";
    static final String RESULT_COLUMN = "RESULT";

    /**
     * Other code in the package reaches the private DELETED column name only through this
     * constant. The data quality arrays build their own DELETED columns instead of reusing it.
     */
    static final SchemaColumn DELETED_SCHEMA_COLUMN = new SchemaColumn(DELETED_COLUMN, Type.BOOLEAN);

    private static final String VALUE_TYPE_COLUMN = "VALUE_TYPE";
    private static final String VALUE_COLUMN = "VALUE";
    private static final String HASH_COLUMN = "HASH";

    // Job details
    static final String JOB_ID_COLUMN = "JOB_ID";
    static final String TIME_START_COLUMN = "TIME_START";
    /**
     * Shared with actionTimeColumns rather than recreated there.
     */
    static final SchemaColumn TIME_START_SCHEMA_COLUMN = new SchemaColumn(TIME_START_COLUMN, Type.BIGINT);
    public static final String TIME_END_COLUMN = "TIME_END";
    static final String OUTCOME_COLUMN = "OUTCOME";
    static final String WARNINGS_COUNT_COLUMN = "WARNINGS_COUNT";
    static final String TYPE_COLUMN = "TYPE";
    private static final String CHECK_JSON_COLUMN = "CHECK_JSON";
    private static final String MESSAGE_COLUMN = "MESSAGE";
    protected static final String RUN_ORIGIN_COLUMN = "RUN_ORIGIN";
    private static final String JOB_DEF_COLUMN = "JOB_DEF";

    static final String ACTIVITY_ID_COLUMN = "ACTIVITY_ID";
    public static final String SCENARIO_PROJECT_KEY_COLUMN = "SCENARIO_PROJECT_KEY";
    static final String SCENARIO_ID_COLUMN = "SCENARIO_ID";
    static final String SCENARIO_RUN_ID_COLUMN = "SCENARIO_RUN_ID";
    static final String STEP_RUN_ID_COLUMN = "STEP_RUN_ID";
    public static final String STEP_ID_COLUMN = "STEP_ID";
    public static final String TRIGGER_ID_COLUMN = "TRIGGER_ID";
    public static final String TRIGGER_RUN_ID_COLUMN = "TRIGGER_RUN_ID";

    // Identifier of the user that triggered the scenario run
    private static final String RUN_AS_USER_IDENTIFIER_COLUMN = "RUN_AS_USER_IDENTIFIER";
    // Additional info about who triggered the scenario run and how
    private static final String RUN_AS_USER_VIA_COLUMN = "RUN_AS_USER_VIA";

    static final String SCENARIO_COLUMN = "SCENARIO";
    /**
     * Shared as the first element of scenarioRunInfoColumns.
     */
    static final SchemaColumn SCENARIO_SCHEMA_COLUMN = new SchemaColumn(SCENARIO_COLUMN, Type.STRING);
    static final String VARIABLES_COLUMN = "VARIABLES";
    public static final String TIME_TRIGGER_COLUMN = "TIME_TRIGGER";
    private static final String TRIGGER_STATE_COLUMN = "TRIGGER_STATE";
    private static final String CANCELLED_COLUMN = "CANCELLED";
    private static final String TRIGGER_PARAMS_COLUMN = "TRIGGER_PARAMS";
    private static final String TRIGGER_COLUMN = "TRIGGER";
    static final String STEP_COLUMN = "STEP";

    static final String BUNDLE_ID = "BUNDLE_ID";
    static final String MARKED_AS_TEST = "MARKED_AS_TEST";

    public static final String SCENARIO_RUNS_PRJ_ID_BEGIN_END_IDX = "scenario_runs_prj_id_begin_end_idx";

    // Columns left out of the short version of a scenario run
    private final List<String> scenarioRunShortVersionIgnoredColumns = Arrays.asList(SCENARIO_COLUMN, RESULT_COLUMN, VARIABLES_COLUMN);


    // Data Quality
    public static final String DATA_QUALITY_PARTITION_HISTORY_TABLE       = "DATA_QUALITY_PARTITION_HISTORY";
    public static final String DATA_QUALITY_PARTITION_LAST_TABLE          = "DATA_QUALITY_PARTITION_LAST";
    public static final String DATA_QUALITY_OBJECT_HISTORY_TABLE          = "DATA_QUALITY_OBJECT_HISTORY";
    public static final String DATA_QUALITY_OBJECT_LAST_TABLE             = "DATA_QUALITY_OBJECT_LAST";
    public static final String DATA_QUALITY_PROJECT_HISTORY_TABLE         = "DATA_QUALITY_PROJECT_HISTORY";
    public static final String DATA_QUALITY_PROJECT_LAST_TABLE            = "DATA_QUALITY_PROJECT_LAST";

    static final String ERROR_COUNT_COLUMN                                = "ERROR_COUNT";
    static final String WARNING_COUNT_COLUMN                              = "WARNING_COUNT";
    static final String OK_COUNT_COLUMN                                   = "OK_COUNT";
    static final String EMPTY_COUNT_COLUMN                                = "EMPTY_COUNT";
    static final String WORST_ERROR_COUNT_COLUMN                          = "WORST_ERROR_COUNT";
    static final String WORST_WARNING_COUNT_COLUMN                        = "WORST_WARNING_COUNT";
    static final String WORST_OK_COUNT_COLUMN                             = "WORST_OK_COUNT";
    static final String WORST_EMPTY_COUNT_COLUMN                          = "WORST_EMPTY_COUNT";
    static final String COMPUTED_RULES_COLUMN                             = "COMPUTED_RULES";
    static final String OBJECT_HISTORY_REFS_COLUMN                        = "OBJECT_HISTORY_REFS";
    /**
     * The constant is named DISPLAY_NAME, but the column it names is DATASET_DISPLAY_NAME. Search
     * stored schemas by the string value, not the constant name.
     */
    static final String DISPLAY_NAME_COLUMN                               = "DATASET_DISPLAY_NAME";
    static final String WORST_MONITORED_OUTCOME_COLUMN                    = "WORST_MONITORED_OUTCOME";
    static final String MONITORED_COLUMN                                  = "MONITORED";
    static final String DAY_COLUMN                                        = "DAY";
    static final String UPDATE_TIME_COLUMN                                = "UPDATE_TIME";
    public static final String LAST_RULE_COMPUTE_TIME_COLUMN              = "LAST_RULE_COMPUTE_TIME";

    /**
     * Each history key is its last-table key with DAY appended. Here that gives four columns
     * against three in the partition last key. The object keys have three and two, and the project
     * keys two and one.
     */
    static final SchemaColumn[] DATA_QUALITY_PARTITION_HISTORY_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(PARTITION_COLUMN, Type.STRING),
            new SchemaColumn(DAY_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_PARTITION_HISTORY_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(COMPUTED_RULES_COLUMN, Type.STRING),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_PARTITION_LAST_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(PARTITION_COLUMN, Type.STRING),
    };

    /**
     * Unlike the history data, this starts with UPDATE_TIME and has no COMPUTED_RULES. The eight
     * count columns follow in the same order in all six data arrays, and every one of them ends
     * with LAST_RULE_COMPUTE_TIME.
     */
    static final SchemaColumn[] DATA_QUALITY_PARTITION_LAST_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(UPDATE_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    /* OBJECT */

    static final SchemaColumn[] DATA_QUALITY_OBJECT_HISTORY_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(DAY_COLUMN, Type.BIGINT),
    };

    /**
     * MONITORED appears only in this array.
     */
    static final SchemaColumn[] DATA_QUALITY_OBJECT_HISTORY_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(MONITORED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(DELETED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_OBJECT_LAST_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
    };

    /**
     * The only data array with WORST_MONITORED_OUTCOME and the display name. Like the object
     * history data it carries DELETED, which the partition and project arrays lack.
     */
    static final SchemaColumn[] DATA_QUALITY_OBJECT_LAST_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(UPDATE_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_MONITORED_OUTCOME_COLUMN, Type.STRING),
            new SchemaColumn(DISPLAY_NAME_COLUMN, Type.STRING),
            new SchemaColumn(DELETED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    /* PROJECT */
    static final SchemaColumn[] DATA_QUALITY_PROJECT_HISTORY_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(DAY_COLUMN, Type.BIGINT),
    };

    /**
     * OBJECT_HISTORY_REFS appears only here and is held as a STRING.
     */
    static final SchemaColumn[] DATA_QUALITY_PROJECT_HISTORY_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OBJECT_HISTORY_REFS_COLUMN, Type.STRING),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_PROJECT_LAST_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
    };

    static final SchemaColumn[] DATA_QUALITY_PROJECT_LAST_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(UPDATE_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };


    /**
     * Plain mutable holder with no constructor and public fields. An instance left unfilled has
     * null strings, 0 as end time and buildSuccess false, so it reads as a failed build.
     */
    public static class DatasetBuild {
        /** Key of the project in which the dataset is computed */
        public String datasetProjectKey;
        /** Project-relative name of the dataset */
        public String datasetName;
        /** Project-relative partition spec of the data */
        public String partition;

        /** Id of an activity that built or cleared the dataset */
        public String jobId;

        /** Key of the project owning the job */
        public String jobProjectKey;

        /** End time of the job */
        public long buildEndTime;

        /** true for successful build or clear, false for failed */
        public boolean buildSuccess;
    }

    /**
     * Same defaults as DatasetBuild. It also carries a start time, and it has no partition field.
     */
    public static class ObjectBuild {
        /** Key of the project in which the object is computed */
        public String projectKey;
        /** Id of the object */
        public String id;

        /** Id of an activity that built or cleared the dataset */
        public String jobId;

        /** Key of the project owning the job */
        public String jobProjectKey;

        /** Start time of the job */
        public long buildStartTime;

        /** End time of the job */
        public long buildEndTime;

        /** true for successful build or clear, false for failed */
        public boolean buildSuccess;
    }


    /**
     * Both constructors set this to an empty map. HashMap does no locking, so any use from several
     * threads needs outside synchronization.
     */
    private Map<String, String> lastTriggerStateCache;

    public ReadOnlyJobsInternalDB(boolean autoserver) {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, autoserver);
        lastTriggerStateCache = new HashMap<>();
    }

    /**
     * Same as the other constructor, with autoserver set to true.
     */
    public ReadOnlyJobsInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, true);
        lastTriggerStateCache = new HashMap<>();
    }

    /**
     * Both constructors hand the schema version to the base service, but this override does
     * nothing to create or migrate tables. With assertions enabled, reaching it throws
     * AssertionError. With them disabled, the JVM default, it returns silently and leaves the
     * database as it found it.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        assert false;
    }

    /**
     * These column groups are instance fields, rebuilt for every instance. The derived arrays
     * below copy elements of these by index. Reordering or inserting into a base array therefore
     * changes the derived arrays without any compile error.
     */
    SchemaColumn[] jobIdColumns = new SchemaColumn[]{
            JOB_PROJECT_KEY_SCHEMA_COLUMN,
            new SchemaColumn(JOB_ID_COLUMN, Type.STRING),
    };
    /**
     * Takes the two job id columns by index and appends ACTIVITY_ID. Its first two columns are the
     * same instances as in jobIdColumns, in the same order.
     */
    SchemaColumn[] activityIdColumns = new SchemaColumn[]{
            jobIdColumns[0],
            jobIdColumns[1],
            new SchemaColumn(ACTIVITY_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] jobInfoColumns = new SchemaColumn[]{
            new SchemaColumn(STABLE_STATE_COLUMN, Type.BOOLEAN),
            STATE_SCHEMA_COLUMN,
            new SchemaColumn(WARNINGS_COUNT_COLUMN, Type.INT),
            new SchemaColumn(JOB_DEF_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioIdColumns = new SchemaColumn[]{
            new SchemaColumn(SCENARIO_PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(SCENARIO_ID_COLUMN, Type.STRING),
    };
    /**
     * The scenario id columns by index, followed by SCENARIO_RUN_ID.
     */
    SchemaColumn[] scenarioRunIdColumns = new SchemaColumn[]{
            scenarioIdColumns[0],
            scenarioIdColumns[1],
            new SchemaColumn(SCENARIO_RUN_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] stepIdColumns = new SchemaColumn[]{
            new SchemaColumn(STEP_ID_COLUMN, Type.STRING),
            new SchemaColumn(STEP_RUN_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] triggerIdColumns = new SchemaColumn[]{
            new SchemaColumn(TRIGGER_ID_COLUMN, Type.STRING),
            new SchemaColumn(TRIGGER_RUN_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] actionTimeColumns = new SchemaColumn[]{
            TIME_START_SCHEMA_COLUMN,
            new SchemaColumn(TIME_END_COLUMN, Type.BIGINT),
    };
    /**
     * Private, unlike the other groups. Its WARNINGS_COUNT column is a separate instance from the
     * one in jobInfoColumns.
     */
    private SchemaColumn[] outcomeColumns = new SchemaColumn[]{
            new SchemaColumn(OUTCOME_COLUMN, Type.STRING),
            new SchemaColumn(WARNINGS_COUNT_COLUMN, Type.INT),
    };
    /**
     * Takes OUTCOME and WARNINGS_COUNT from outcomeColumns by index and appends RESULT.
     */
    SchemaColumn[] actionOutcomeColumns = new SchemaColumn[]{
            outcomeColumns[0],
            outcomeColumns[1],
            new SchemaColumn(RESULT_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioRunUserColumns = new SchemaColumn[]{
            new SchemaColumn(RUN_AS_USER_IDENTIFIER_COLUMN, Type.STRING),
            new SchemaColumn(RUN_AS_USER_VIA_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioBundleAndTestColumns = new SchemaColumn[]{
            new SchemaColumn(BUNDLE_ID, Type.STRING),
            new SchemaColumn(MARKED_AS_TEST, Type.BOOLEAN),
    };
    /**
     * SCENARIO first, then VARIABLES, then the two trigger id columns and the two run-as-user
     * columns, each taken by index from its group.
     */
    SchemaColumn[] scenarioRunInfoColumns = new SchemaColumn[]{
            SCENARIO_SCHEMA_COLUMN,
            new SchemaColumn(VARIABLES_COLUMN, Type.STRING),
            triggerIdColumns[0],
            triggerIdColumns[1],
            scenarioRunUserColumns[0],
            scenarioRunUserColumns[1],
    };
    /**
     * Lists the same columns as scenarioRunInfoColumns minus SCENARIO, but is written out
     * separately. A column added to one is not picked up by the other.
     */
    SchemaColumn[] scenarioRunInfoWithoutScenarioColumns = new SchemaColumn[]{
            new SchemaColumn(VARIABLES_COLUMN, Type.STRING),
            triggerIdColumns[0],
            triggerIdColumns[1],
            scenarioRunUserColumns[0],
            scenarioRunUserColumns[1],
    };
    SchemaColumn[] triggerInfoColumns = new SchemaColumn[]{
            new SchemaColumn(TIME_TRIGGER_COLUMN, Type.BIGINT),
            new SchemaColumn(TRIGGER_STATE_COLUMN, Type.STRING),
            new SchemaColumn(TRIGGER_PARAMS_COLUMN, Type.STRING),
            new SchemaColumn(CANCELLED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(TRIGGER_COLUMN, Type.STRING),
    };
    SchemaColumn[] stepInfoColumns = new SchemaColumn[]{
            new SchemaColumn(STEP_COLUMN, Type.STRING),
    };
    SchemaColumn[] objectIdColumns = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
    };
    /**
     * The object id columns plus PARTITION. These are the same names as the partition last key
     * above, but built as separate instances.
     */
    SchemaColumn[] objectPartitionIdColumns = new SchemaColumn[]{
            objectIdColumns[0],
            objectIdColumns[1],
            new SchemaColumn(PARTITION_COLUMN, Type.STRING),
    };
    SchemaColumn[] objectDenormalizedColumns = new SchemaColumn[]{
            new SchemaColumn(TYPE_COLUMN, Type.STRING),
    };
}
