/*
 * Persists experiment-tracking data per project key in relational tables. The tables hold
 * experiments, runs with their parameters, metrics and tags, experiment tags, and models with
 * their own tags, parameters and metrics; initDB creates no tables. Public methods acquire a
 * connection, bind the SQL strings held in instance fields, and commit after writes, while helpers
 * that take a connection let several steps share one commit. Bulk reads collect ids first, then
 * load rows and child rows chunk by chunk through an inlined ':list:' of quoted ids, and return
 * objects in the order of the ids. Rows marked "deleted" disappear only in garbageCollectDB, and
 * search methods turn MLflow-style filters into SQL through translator objects.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowSearchExperimentsTranslator;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowSearchLoggedModelsTranslator;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowSearchRunsTranslator;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Service for managing the data of experiment tracking (mlflow)
 */
public class ExperimentTrackingInternalDBNoCreate extends AbstractDSSDBService {

    /**
     * Schema version handed to the base service constructor along with the database name and file.
     */
    private static final int SCHEMA_VERSION = 4;
    private static final String DB_NAME = "experiments";
    /**
     * createRun falls back to the Default experiment only when the requested id equals this value,
     * and the new run then records the Default experiment's real generated id, not "0".
     */
    private static final String DEFAULT_EXPERIMENT_ID = "0";
    /**
     * Name looked up by getOrCreateDefaultExperiment; a new experiment with this name is created
     * whenever no active one exists, even while deleted experiments with the same name remain.
     */
    private static final String DEFAULT_EXPERIMENT_NAME = "Default"; // experiment by name does use a test on the lifecycle stage

    /**
     * Logical table names, resolved through the base service (resolveTable or
     * getQuotedFullResolvedTableName) when the SQL fields are built; TABLES lists all ten.
     */
    public static final String EXPERIMENTS_TABLE = "EXPERIMENTS";
    public static final String RUNS_TABLE = "RUNS";
    public static final String PARAMETERS_TABLE = "PARAMETERS";
    public static final String METRICS_TABLE = "METRICS";
    public static final String RUN_TAGS_TABLE = "RUN_TAGS";
    public static final String EXPERIMENT_TAGS_TABLE = "EXP_TAGS";
    public static final String MODELS_TABLE = "MODELS";
    public static final String MODEL_TAGS_TABLE = "MODEL_TAGS";
    public static final String MODEL_PARAMETERS_TABLE = "MODEL_PARAMETERS";
    public static final String MODEL_METRICS_TABLE = "MODEL_METRICS";

    /**
     * Every column carries a table-specific prefix, so the joined SELECT * queries (runs with
     * experiments, models with experiments) can read each column by name without clashes, and the
     * correlated subqueries in listExperiments need no table aliases.
     */
    public static final String EXPERIMENT_PROJECT_KEY_FIELD = "EXP_PROJECT_KEY";
    public static final String EXPERIMENT_ID_FIELD = "EXP_ID";
    public static final String EXPERIMENT_NAME_FIELD = "EXP_NAME";
    private static final String EXPERIMENT_ARTIFACT_LOCATION_FIELD = "EXP_ARTIFACT_LOCATION";
    public static final String EXPERIMENT_LIFE_CYCLE_STAGE_FIELD = "EXP_LIFECYCLE_STAGE";
    public static final String EXPERIMENT_LAST_UPDATE_FIELD = "EXP_LAST_UPDATE";
    public static final String EXPERIMENT_CREATION_FIELD = "EXP_CREATION";

    /**
     * createRun writes the same generated value into RUN_UUID and RUN_ID; lookups, tag updates and
     * metric identity all filter on RUN_ID, while the uuid is only stored on insert and read back.
     */
    public static final String RUN_PROJECT_KEY_FIELD = "RUN_PROJECT_KEY";
    public static final String RUN_UUID_FIELD = "RUN_UUID";
    public static final String RUN_EXPERIMENT_ID_FIELD = "RUN_EXP_ID";
    public static final String RUN_START_TIME_FIELD = "RUN_START_TIME";
    public static final String RUN_END_TIME_FIELD = "RUN_END_TIME";
    public static final String RUN_USER_ID_FIELD = "RUN_USER_ID";
    public static final String RUN_STATUS_FIELD = "RUN_STATUS";
    public static final String RUN_ARTIFACT_URI_FIELD = "RUN_ARTIFACT_URI";
    public static final String RUN_LIFECYCLE_STAGE_FIELD = "RUN_LIFECYCLE_STAGE";
    public static final String RUN_ID_FIELD = "RUN_ID";

    /**
     * Parameter columns serve two tables: PARAMETERS uses the run columns and no model id,
     * MODEL_PARAMETERS uses the model id and no run columns; the column arrays further down pick
     * the subset for each.
     */
    public static final String PARAMETER_PROJECT_KEY_FIELD = "PARAM_PROJECT_KEY";
    private static final String PARAMETER_RUN_UUID_FIELD = "PARAM_RUN_UUID";
    public static final String PARAMETER_RUN_ID_FIELD = "PARAM_RUN_ID";
    public static final String PARAMETER_KEY_FIELD = "PARAM_KEY";
    public static final String PARAMETER_VALUE_FIELD = "PARAM_VALUE";
    public static final String PARAMETER_MODEL_ID_FIELD = "PARAM_MODEL_ID";

    /**
     * Metric columns likewise serve METRICS and MODEL_METRICS; a run metric row is identified by
     * project, run id, key, step and timestamp together.
     */
    public static final String METRIC_PROJECT_KEY_FIELD = "METRIC_PROJECT_KEY";
    private static final String METRIC_RUN_UUID_FIELD = "METRIC_RUN_UUID";
    public static final String METRIC_RUN_ID_FIELD = "METRIC_RUN_ID";
    public static final String METRIC_MODEL_ID_FIELD = "METRIC_MODEL_ID";
    public static final String METRIC_KEY_FIELD = "METRIC_KEY";
    public static final String METRIC_VALUE_FIELD = "METRIC_VALUE";
    public static final String METRIC_TIMESTAMP_FIELD = "METRIC_TIMESTAMP";
    public static final String METRIC_STEP_FIELD = "METRIC_STEP";

    /**
     * Tag columns are reused by three tables: RUN_TAGS uses the run columns, EXP_TAGS the
     * experiment id and MODEL_TAGS the model id, each further keyed by TAG_KEY.
     */
    public static final String TAG_PROJECT_KEY_FIELD = "TAG_PROJECT_KEY";
    private static final String TAG_RUN_UUID_FIELD = "TAG_RUN_UUID";
    public static final String TAG_RUN_ID_FIELD = "TAG_RUN_ID";
    public static final String TAG_EXPERIMENT_ID_FIELD = "TAG_EXP_ID";
    public static final String TAG_MODEL_ID_FIELD = "TAG_MODEL_ID";
    public static final String TAG_KEY_FIELD = "TAG_KEY";
    public static final String TAG_VALUE_FIELD = "TAG_VALUE";

    /**
     * MODELS holds both model kinds; rows read back become LoggedModel or LegacyModel according to
     * LoggedModel.isLoggedModel, and the garbage-collection update treats a non-empty model id as
     * marking a logged model.
     */
    public static final String MODEL_PROJECT_KEY_FIELD = "MODEL_PROJECT_KEY";
    public static final String MODEL_RUN_UUID_FIELD = "MODEL_RUN_UUID";
    public static final String MODEL_RUN_ID_FIELD = "MODEL_RUN_ID";
    public static final String MODEL_ARTIFACT_PATH_FIELD = "MODEL_ARTIFACT_PATH";
    public static final String MODEL_EXPERIMENT_ID_FIELD = "MODEL_EXPERIMENT_ID";
    public static final String MODEL_MODEL_ID_FIELD = "MODEL_MODEL_ID";
    public static final String MODEL_MODEL_TYPE_FIELD = "MODEL_MODEL_TYPE";
    public static final String MODEL_LIFECYCLE_STAGE_FIELD = "MODEL_LIFECYCLE_STAGE";
    public static final String MODEL_ARTIFACT_LOCATION_FIELD = "MODEL_ARTIFACT_LOCATION";
    public static final String MODEL_CREATION_TIMESTAMP_FIELD = "MODEL_CREATION_TIMESTAMP";
    public static final String MODEL_LAST_UPDATED_TIMESTAMP_FIELD = "MODEL_LAST_UPDATED_TIMESTAMP";
    public static final String MODEL_STATUS_FIELD = "MODEL_STATUS";

    /**
     * Opens the database file named by DB_NAME through ApplicationConfigurator. The SQL string
     * fields below are built by instance initializers, which run only after this super call
     * returns, so the base-class helpers they call (resolveTable, getDialect, quote, quoteString)
     * see a fully constructed base.
     */
    public ExperimentTrackingInternalDBNoCreate() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, "experiments", SCHEMA_VERSION, true);
    }

    /**
     * Creates no tables and runs no migration; with Java assertions enabled any call fails at
     * once.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        assert false;
    }

    /**
     * Returns the active experiment named Default, creating a fresh one when none is active; a
     * deleted Default stays in place and a new row with its own generated id is added beside it.
     * Because getExperimentByName prefers active rows, one active Default hides any deleted ones.
     */
    public Experiment getOrCreateDefaultExperiment(String artifactsRoot, String projectKey) throws SQLException, NotFoundException {
        try {
            Experiment experiment = getExperimentByName(projectKey, DEFAULT_EXPERIMENT_NAME);
            if (StringUtils.equals(experiment.lifecycleStage, "active")) {
                return experiment;
            }
        }
        catch (NotFoundException e) {
            // Whether we had the default non active or not there's nothing here, we create the default experiment
        }
        // createExperiment checks the name again and generates an id from "Default", for example
        // "default" when that id is free; a null artifact location puts the experiment under
        // artifactsRoot plus the id. The row is then re-read so the caller gets the stored
        // timestamps and tags.
        final String experimentId = createExperiment(artifactsRoot, projectKey, DEFAULT_EXPERIMENT_NAME, null, null);
        return getExperiment(projectKey, experimentId);
    }

    /**
     * Keeps at most one active experiment per name in a project: a NotFoundException or a
     * non-active match lets creation go ahead, an active match throws InvalidParameterException.
     * Deleted experiments therefore never block reuse of their name.
     */
    public String createExperiment(String artifactsRoot, String projectKey, String name, String artifactLocation, List<ExperimentTag> tags) throws SQLException {
        try {
            Experiment experiment = getExperimentByName(projectKey, name);
            if (StringUtils.equals(experiment.lifecycleStage, "active")) {
                throw new InvalidParameterException("An active experiment named " + name + " already exists");
            }
        }
        catch (NotFoundException e) {
            // Whether we had an inactive one with the same name or not, no issue, we can proceed
        }
        return realCreateExperiment(artifactsRoot, projectKey, name, artifactLocation, tags);
    }

    /**
     * Inserts one experiment row and its tags on a single connection and returns the generated id.
     * The name must be non-blank; name uniqueness is not checked here, only in createExperiment.
     */
    protected String realCreateExperiment(String artifactsRoot, String projectKey, String name, String artifactLocation, List<ExperimentTag> tags) throws SQLException {
        checkArgument(StringUtils.isNotBlank(name), "Experiment name can not be empty");
        String experimentId;
        try (DSSDBConnection conn = acquireConnection()) {
            int i;
            final long timeMillis = System.currentTimeMillis();
            // The id is derived from the name by generateId and tested for uniqueness on this same
            // connection, e.g. the name "Churn Model" becomes "churn_model" unless that id is
            // already taken in the project.
            experimentId = generateExperimentId(conn, projectKey, name, timeMillis);

            // An empty or null location defaults to root plus id: root "/data/exp" and id
            // "churn_model" give "/data/exp/churn_model". createRun later appends
            // "/<runId>/artifacts" to whatever is stored here.
            if (StringUtils.isEmpty(artifactLocation)) {
                artifactLocation = artifactsRoot + "/" + experimentId;
            }

            // Binding order follows EXPERIMENT_COLUMNS: project key, id, name, artifact location,
            // lifecycle stage, then last update and creation time.
            i = 0;
            PreparedStatement ps = getPreparedStatement(conn, insertExperiment);
            ps.setString(++i, projectKey);
            ps.setString(++i, experimentId);
            ps.setString(++i, name);
            ps.setString(++i, artifactLocation);
            ps.setString(++i, "active");
            // Tags go through their own statements on the same connection, so they land in the
            // same commit as the experiment row; binding of the experiment insert resumes
            // afterwards.
            if (CollectionUtils.isNotEmpty(tags)) {
                for (ExperimentTag tag : tags) {
                    insertUpdateExperimentTag(conn, projectKey, experimentId, tag.key, tag.value);
                }
            }
            // Last update and creation both start at the same instant taken before the id was
            // generated.
            ps.setLong(++i, timeMillis);
            ps.setLong(++i, timeMillis);
            ps.execute();
            conn.commit();
        }
        return experimentId;
    }

    /**
     * Soft delete: the experiment and every one of its runs get stage "deleted"; the rows stay
     * until garbageCollectDB removes them.
     */
    public void updateExperimentLifecycleSetDeleted(String projectKey, String experimentId) throws SQLException {
        updateExperimentLifecycle(projectKey, experimentId, "deleted");
    }

    /**
     * Restores a deleted experiment unless another active experiment already bears its name. An
     * unknown id raises NotFoundException, and an experiment that is already active returns
     * without any write.
     */
    public void updateExperimentLifecycleSetActive(String projectKey, String experimentId) throws SQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            Experiment experiment = getExperiment(conn, projectKey, experimentId);
            if (StringUtils.equals(experiment.lifecycleStage, "active")) {
                return; // already active
            }
            try {
                // The name lookup returns an active row first whenever one exists, so byName is
                // that active experiment and the id comparison alone decides whether there is a
                // conflict.
                Experiment byName = getExperimentByName(conn, projectKey, experiment.name);
                if (StringUtils.equals(byName.lifecycleStage, "active") && !StringUtils.equals(byName.id, experimentId)) {
                    throw new InvalidParameterException("Experiment " + byName + " bears the same name " + experiment.name + " and is active");
                }
            }
            catch (NotFoundException e) {
                // If no other experiment with the same name exists, it's fine
            }
            // The update runs on its own connection and commit inside updateExperimentLifecycle;
            // the connection opened above only serves the checks. All runs of the experiment
            // become active too, including runs that had been deleted one by one.
            updateExperimentLifecycle(projectKey, experimentId, "active");
        }
    }

    /**
     * Sets the stage and last update time of one experiment, then gives every run of that
     * experiment the same stage, committing both updates together. The experiment's existence is
     * not checked; an unknown id updates zero rows.
     */
    protected void updateExperimentLifecycle(String projectKey, String experimentId, String lifecycleStage) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, updateExperimentSetLifecycle);
            // Update experiment
            final long timeMillis = System.currentTimeMillis();
            int i = 0;
            ps.setLong(++i, timeMillis);
            ps.setString(++i, lifecycleStage);
            ps.setString(++i, projectKey);
            ps.setString(++i, experimentId);
            ps.execute();

            // The runs associated with the experiment are updated accordingly
            ps = getPreparedStatement(conn, updateExperimentRunsSetLifecycle);
            i = 0;
            ps.setString(++i, lifecycleStage);
            ps.setString(++i, projectKey);
            ps.setString(++i, experimentId);
            ps.execute();

            conn.commit();
        }
    }

    /**
     * Renames an experiment and bumps its last update time. The new name may match deleted
     * experiments or this experiment itself, but not another active one; an unknown id silently
     * updates nothing.
     */
    public void updateExperimentSetName(String projectKey, String experimentId, String name) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            try {
                Experiment e = getExperimentByName(conn, projectKey, name);
                if (StringUtils.equals(e.lifecycleStage, "active") && !StringUtils.equals(e.id, experimentId)) {
                    throw new InvalidParameterException("Experiment " + e.id + " already bears name " + name + " and is active");
                }
            }
            catch (NotFoundException e) {
                // If no other experiment with this name exists, it's fine
            }
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateExperimentSetName);
            final long timeMillis = System.currentTimeMillis();
            ps.setLong(++i, timeMillis);
            ps.setString(++i, name);
            ps.setString(++i, projectKey);
            ps.setString(++i, experimentId);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Blank ids fail fast with IllegalArgumentException from checkArgument before any connection
     * is taken; a missing row raises NotFoundException.
     */
    public Experiment getExperiment(String projectKey, String experimentId) throws SQLException, NotFoundException {
        checkArgument(StringUtils.isNotBlank(experimentId), "Experiment id can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getExperiment(conn, projectKey, experimentId);
        }
    }

    /**
     * Variant for callers that already hold a connection and need the lookup inside it.
     */
    protected Experiment getExperiment(DSSDBConnection conn, String projectKey, String experimentId) throws SQLException, NotFoundException {
        final Experiment experiment = getExperimentOrNull(conn, projectKey, experimentId);
        if (experiment == null) {
            throw new NotFoundException("Experiment not found: " + experimentId);
        }
        return experiment;
    }

    /**
     * Reads the first matching row without extension tags and returns null instead of throwing,
     * which lets generateExperimentId use it as a uniqueness test.
     */
    protected Experiment getExperimentOrNull(DSSDBConnection conn, String projectKey, String experimentId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getExperiment);
        ps.setString(1, projectKey);
        ps.setString(2, experimentId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readExperiment(conn, rs, projectKey, false);
            }
            return null;
        }
    }

    /*
     * Beware multiple experiments can bear the same name as long as only one is active
     * Example:
     * id |   name   | lifecycleStage   
     * ----+----------+----------------
     * 4 | test45   | deleted
     * 5 | Default  | active
     * 6 | test45 | active
     * (3 rows)
     */
    public Experiment getExperimentByName(String projectKey, String experimentName) throws SQLException, NotFoundException {
        // Blank names are rejected here, before a connection is acquired.
        checkArgument(StringUtils.isNotBlank(experimentName), "Experiment name can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getExperimentByName(conn, projectKey, experimentName);
        }
    }

    /**
     * May return a deleted experiment, so every caller compares lifecycleStage itself. The query
     * declares no order, so when several deleted experiments share the name, which one comes back
     * depends on the database's row order.
     */
    protected Experiment getExperimentByName(DSSDBConnection conn, String projectKey, String experimentName) throws SQLException, NotFoundException {
        PreparedStatement ps = getPreparedStatement(conn, getExperimentByName);
        ps.setString(1, projectKey);
        ps.setString(2, experimentName);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            Experiment current = null;
            // if there's an active experiment with such a name we are fine, we return the active experiment
            // otherwise we resort to the last one we encounter
            while (rs.next()) {
                // With the rows in the table above, the name test45 returns id 6 at its first
                // active hit; if id 6 did not exist the loop would end with id 4, deleted, in
                // current.
                current = readExperiment(conn, rs, projectKey, false);
                if (StringUtils.equals(current.lifecycleStage, "active")) {
                    return current;
                }
            }
            // If there were no active experiment with this name but we had a deleted experiment, let's return it
            // otherwise let's indicate we could not find any experiment
            if (null != current) {
                return current;
            }
            // Reached only when no row at all matched the name in this project.
            throw new NotFoundException("Experiment not found: " + experimentName);
        }
    }

    /**
     * Builds an Experiment from the current row and loads its tags with one extra query per call.
     * retrieveExtensions may only be true for rows coming from listExperiments, because the
     * RUN_COUNT and LAST_RUN columns exist only in that query.
     */
    private Experiment readExperiment(DSSDBConnection conn, ResultSet rs, String projectKey, boolean retrieveExtensions) throws SQLException {
        final Experiment experiment = new Experiment();
        experiment.id = rs.getString(EXPERIMENT_ID_FIELD);
        experiment.name = rs.getString(EXPERIMENT_NAME_FIELD);
        final String artifactLocation = rs.getString(EXPERIMENT_ARTIFACT_LOCATION_FIELD);
        // An empty stored location leaves the field at the default a new Experiment has, whereas
        // getExperiments copies the stored value as it is.
        if (!StringUtils.isEmpty(artifactLocation)) {
            experiment.artifactLocation = artifactLocation;
        }
        // The tag list is a mutable ArrayList, which the synthetic tags below are appended to.
        experiment.tags = getExperimentTags(conn, projectKey, experiment.id);

        if (retrieveExtensions) {
            // Synthetic "dku-ext." tags live only on the returned object and are never written to
            // the tag table.
            experiment.tags.add(new ExperimentTag("dku-ext.experimentName", rs.getString(EXPERIMENT_NAME_FIELD)));
            experiment.tags.add(new ExperimentTag("dku-ext.experimentRunCount", rs.getString("RUN_COUNT")));
            // Reading LAST_RUN is wrapped so that a failure there only drops this one tag and is
            // logged at trace level instead of aborting the whole listing.
            try {
                experiment.tags.add(new ExperimentTag("dku-ext.experimentLastRunStart", rs.getString("LAST_RUN")));
            }
            catch (Exception e) {
                logger.trace(() -> "Experiment " + experiment.id + " has no runs");
            }
        }

        // getLong returns 0 when the stored timestamp is SQL NULL.
        experiment.lifecycleStage = rs.getString(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD);
        experiment.creationTime = rs.getLong(EXPERIMENT_CREATION_FIELD);
        experiment.lastUpdateTime = rs.getLong(EXPERIMENT_LAST_UPDATE_FIELD);
        return experiment;
    }

    /**
     * Returns up to maxResults experiments of the project, newest creation first, filtering by
     * viewType in Java after the SQL LIMIT. With ACTIVE_ONLY and maxResults 10, if three of the
     * ten newest are deleted, only seven come back.
     */
    public List<Experiment> listExperiments(String projectKey, long maxResults, ViewType viewType, boolean retrieveExtensions) throws SQLException {
        // Requests above 100000 are capped at 100000 with a warning in the log.
        if (maxResults > 100000) {
            logger.warn("listExperiments: maxResults reduced to 100000");
            maxResults = 100000;
        }
        maxResults = Math.min(maxResults, 100000);
        final List<Experiment> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, listExperiments);
            ps.setString(1, projectKey);
            ps.setLong(2, maxResults);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    final Experiment experiment = readExperiment(conn, rs, projectKey, retrieveExtensions);
                    // viewType must be non-null, since a switch on a null enum throws
                    // NullPointerException.
                    switch (viewType) {
                        case ALL:
                            ret.add(experiment);
                            break;
                        case ACTIVE_ONLY:
                            if (StringUtils.equals(experiment.lifecycleStage, "active")) {
                                ret.add(experiment);
                            }
                            break;
                        case DELETED_ONLY:
                            if (StringUtils.equals(experiment.lifecycleStage, "deleted")) {
                                ret.add(experiment);
                            }
                            break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Counts experiment rows across every project, since the query has no project filter; COUNT(*)
     * always yields exactly one row, so the result of next() is not checked.
     */
    public int countAllExperiments() throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final PreparedStatement ps = getPreparedStatement(conn, countAllExperiments);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                rs.next();
                return rs.getInt("EXPERIMENT_COUNT");
            }
        }
    }

    /**
     * Returns the tags of one experiment in database order, or an empty list; both the project key
     * and the experiment id must be non-blank.
     */
    private List<ExperimentTag> getExperimentTags(DSSDBConnection conn, String projectKey, String experimentId) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(experimentId), "runId can not be empty");
        PreparedStatement ps = getPreparedStatement(conn, getExperimentTags);
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, experimentId);
        ps.execute();
        List<ExperimentTag> ret = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                ret.add(new ExperimentTag(rs.getString(TAG_KEY_FIELD), rs.getString(TAG_VALUE_FIELD)));
            }
        }
        return ret;
    }

    /**
     * Creates or replaces one experiment tag and commits; the experiment's existence is not
     * checked.
     */
    public void setExperimentTag(String projectKey, String experimentId, String key, String value) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(experimentId), "experimentI can not be empty");
        checkArgument(StringUtils.isNotBlank(key), "key can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            insertUpdateExperimentTag(conn, projectKey, experimentId, key, value);
            conn.commit();
        }
    }

    /**
     * Removes one experiment tag; deleting a key that is not stored changes nothing and raises no
     * error.
     */
    public void deleteExperimentTag(String projectKey, String experimentId, String key) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteExperimentTag);
            int i = 0;
            ps.setString(++i, projectKey);
            ps.setString(++i, experimentId);
            ps.setString(++i, key);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Renders the ids as a comma-separated list of quoteString literals in the set's iteration
     * order, e.g. {a, b} becomes quoted a, a comma, quoted b; an empty set yields an empty string.
     */
    private String getIdsAsINString(Set<String> ids) {
        return StringUtils.join(ids.stream().map(this::quoteString).collect(Collectors.toList()), ",");
    }

    /**
     * Inlines the quoted values in place of ':list:' before preparing, so the statement's
     * remaining '?' parameters are numbered from 1 without the list values; that is why callers
     * then bind only the project key, and the model id where present. A query lacking the marker
     * is rejected with IllegalArgumentException.
     */
    private PreparedStatement getPreparedStatementWithList(DSSDBConnection conn, String queryWithList, Set<String> listToAdd) throws CodedSQLException {
        if (!queryWithList.contains(":list:")) {
            throw new IllegalArgumentException("The query must contain the reserved placeholder ':list:'");
        }
        final String listAsINString = getIdsAsINString(listToAdd);
        return getPreparedStatement(conn, queryWithList.replace(":list:", listAsINString));
    }

    /**
     * Fetches all experiment ids of the project newest first, then loads them in bulk on the same
     * connection, so the result keeps that order.
     */
    public List<Experiment> getProjectExperiments(String projectKey, boolean retrieveExtensions) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final PreparedStatement ps = getPreparedStatement(conn, getProjectExperimentIds);
            ps.setString(1, projectKey);
            ps.execute();
            final List<String> experimentIds = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    experimentIds.add(rs.getString(EXPERIMENT_ID_FIELD));
                }
            }
            return getExperiments(conn, projectKey, experimentIds, retrieveExtensions);
        }
    }

    /**
     * Loads experiments and their tags for the given ids on the caller's connection. The result
     * holds one entry per input id in input order: an id with no row yields null, and a repeated
     * id yields the same object twice. Empty or null input returns an empty list without querying.
     */
    private List<Experiment> getExperiments(DSSDBConnection conn, String projectKey, List<String> experimentIds, boolean retrieveExtensions) throws SQLException {
        if (CollectionUtils.isEmpty(experimentIds)) {
            return new ArrayList<>();
        }
        final Map<String, List<ExperimentTag>> mapTags = new HashMap<>();
        final Map<String, Experiment> mapExperiments = new HashMap<>();
        // Chunks of 30000 bound the size of each inlined IN list: 70000 ids run three rounds of
        // 30000, 30000 and 10000, with both maps accumulating across rounds.
        for (List<String> experimentIdsChunk : Lists.partition(experimentIds, 30000)) {
            // The set removes duplicate ids inside a chunk before the IN list is built.
            final HashSet<String> experimentIdsChunkSet = new HashSet<>(experimentIdsChunk);
            PreparedStatement psTags = getPreparedStatementWithList(conn, getExperimentsTags, experimentIdsChunkSet);
            psTags.setString(1, projectKey);
            psTags.execute();
            try (ResultSet rsTags = psTags.getResultSet()) {
                String experimentId;
                String tagKey;
                String tagValue;
                while (rsTags.next()) {
                    experimentId = rsTags.getString(TAG_EXPERIMENT_ID_FIELD);
                    tagKey = rsTags.getString(TAG_KEY_FIELD);
                    tagValue = rsTags.getString(TAG_VALUE_FIELD);
                    // Tags are grouped by experiment id so that each experiment row below picks up
                    // its whole list with one map lookup.
                    if (!mapTags.containsKey(experimentId)) {
                        mapTags.put(experimentId, new ArrayList<>());
                    }
                    mapTags.get(experimentId).add(new ExperimentTag(tagKey, tagValue));
                }
            }

            PreparedStatement psExperiments = getPreparedStatementWithList(conn, getExperiments, experimentIdsChunkSet);
            psExperiments.setString(1, projectKey);
            psExperiments.execute();
            try (ResultSet rs = psExperiments.getResultSet()) {
                String experimentId;
                while (rs.next()) {
                    experimentId = rs.getString(EXPERIMENT_ID_FIELD);
                    Experiment experiment = new Experiment();
                    experiment.id = experimentId;
                    experiment.name = rs.getString(EXPERIMENT_NAME_FIELD);
                    // Unlike readExperiment, the stored location is copied even when it is empty.
                    experiment.artifactLocation = rs.getString(EXPERIMENT_ARTIFACT_LOCATION_FIELD);
                    experiment.lastUpdateTime = rs.getLong(EXPERIMENT_LAST_UPDATE_FIELD);
                    experiment.creationTime = rs.getLong(EXPERIMENT_CREATION_FIELD);
                    experiment.lifecycleStage = rs.getString(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD);
                    List<ExperimentTag> tagsList = mapTags.get(experimentId);
                    if (null == tagsList) {
                        tagsList = new ArrayList<>();
                    }

                    // Only the experiment-name extension is added; run count and last run start,
                    // which readExperiment can add, are not selected by this query.
                    if (retrieveExtensions) {
                        tagsList.add(new ExperimentTag("dku-ext.experimentName", rs.getString(EXPERIMENT_NAME_FIELD)));
                    }

                    experiment.tags = tagsList;
                    mapExperiments.put(experimentId, experiment);
                }
            }
        }
        // Reorders by the caller's id list, overriding the query's ORDER BY, so search results
        // keep the order chosen by the translator's SQL.
        return experimentIds.stream().map(mapExperiments::get).collect(Collectors.toList());
    }

    /**
     * Translates an MLflow-style filter and ordering into SQL with
     * MLflowSearchExperimentsTranslator, runs it for ordered experiment ids, then loads full
     * experiments with the name extension. The generated query must return the EXPERIMENT_ID
     * column and is executed as built, with no bound parameters.
     */
    public List<Experiment> searchExperiments_NT(String projectKey, ViewType viewType, String filter, long maxResults, List<String> orderBy)
            throws SQLException {
        logger.debug("Searching experiments in project " + projectKey + " with filter " + filter + " and order by " + orderBy);
        final MLflowSearchExperimentsTranslator mlfee = new MLflowSearchExperimentsTranslator(this, projectKey, filter, orderBy, maxResults, viewType);
        final String query = mlfee.translate();
        logger.debug("Generated SQL search query: " + query);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, query);
            ps.execute();
            final List<String> experimentIds = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    experimentIds.add(rs.getString(EXPERIMENT_ID_FIELD));
                }
                return getExperiments(conn, projectKey, experimentIds, true);
            }
        }
    }

    /**
     * Upsert by a select followed by an update or an insert on the caller's connection; it never
     * commits, so the caller's commit decides when the change lands.
     */
    void insertUpdateExperimentTag(DSSDBConnection conn, String projectKey, String experimentId, String key, String value) throws SQLException {
        PreparedStatement psGet = getPreparedStatement(conn, getExperimentTag);
        psGet.setString(1, projectKey);
        psGet.setString(2, experimentId);
        psGet.setString(3, key);
        psGet.execute();
        try (ResultSet rs = psGet.getResultSet()) {
            if (rs.next()) {
                PreparedStatement psUpdate = getPreparedStatement(conn, updateExperimentTag);
                psUpdate.setString(1, value);
                psUpdate.setString(2, projectKey);
                psUpdate.setString(3, experimentId);
                psUpdate.setString(4, key);
                psUpdate.execute();
            }
            else {
                PreparedStatement psInsert = getPreparedStatement(conn, insertExperimentTag);
                psInsert.setString(1, projectKey);
                psInsert.setString(2, experimentId);
                psInsert.setString(3, key);
                psInsert.setString(4, value);
                psInsert.execute();
            }
        }
    }

    /**
     * Returns the value of the first tag whose key matches, or null when none does; callers cast
     * the result to String.
     */
    private Object getTagValue(List<RunTag> tags, String key) {
        return tags.stream().filter(elem -> StringUtils.equals(elem.key, key))
                .findFirst().map(elem -> elem != null ? elem.value : null)
                .orElse(null);
    }

    /**
     * Creates a RUNNING run under an experiment and returns a Run built in memory. An unknown
     * experiment id throws NotFoundException, except "0", which is redirected to the active
     * Default experiment, created first if needed.
     */
    public Run createRun(String artifactsRoot, String projectKey, String experimentId, String userId, long startTime, List<RunTag> tags)
            throws SQLException, NotFoundException {
        checkArgument(StringUtils.isNotBlank(experimentId), "Experiment id can not be empty");

        final RunStatus status = RunStatus.RUNNING;

        Experiment experiment;
        try {
            experiment = getExperiment(projectKey, experimentId);
        }
        catch (NotFoundException e) {
            if (!DEFAULT_EXPERIMENT_ID.equals(experimentId)) {
                throw e;
            }
            // The run is attached to experiment.id below, so a request for "0" stores the Default
            // experiment's generated id, for example "default".
            experiment = getOrCreateDefaultExperiment(artifactsRoot, projectKey);
        }

        final String runId;
        final String artifactURI;

        try (DSSDBConnection conn = acquireConnection()) {
            // The id comes from the mlflow.runName tag when present, else from the start time, and
            // is checked for uniqueness among the project's runs on this connection.
            runId = generateRunId(conn, projectKey, tags, startTime);
            // With experiment location "/data/exp/default" and run id "train_1" this gives
            // "/data/exp/default/train_1/artifacts".
            artifactURI = experiment.artifactLocation + "/" + runId + "/artifacts";

            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, insertRun);
            // Binding order follows RUN_COLUMNS: project, experiment id, uuid, run id, start, end,
            // status, user, artifact URI, lifecycle stage.
            ps.setString(++i, projectKey);
            ps.setString(++i, experiment.id);
            ps.setString(++i, runId);
            // The generated id fills both the uuid and the run id columns.
            ps.setString(++i, runId);
            ps.setLong(++i, startTime);
            ps.setLong(++i, 0); // no end time yet
            ps.setString(++i, status.toString());
            ps.setString(++i, userId);
            ps.setString(++i, artifactURI);
            ps.setString(++i, "active");
            // Tags are upserted before the run row is executed; the single commit below makes both
            // durable together.
            if (CollectionUtils.isNotEmpty(tags)) {
                for (RunTag tag : tags) {
                    insertUpdateRunTag(conn, projectKey, runId, runId, tag.key, tag.value);
                }
            }
            ps.execute();
            conn.commit();
        }

        // The returned Run is assembled from the inputs rather than re-read, so it has no end
        // time, no metrics or params and no dku-ext.experimentName tag, unlike what getRun
        // returns.
        Run run = new Run();
        run.info.runId = runId;
        run.info.runUuid = runId;
        run.info.startTime = startTime;
        run.info.status = status;
        run.info.userId = userId;
        run.info.experimentId = experiment.id;
        run.info.artifactUri = artifactURI;
        run.info.lifecycleStage = "active";
        if (CollectionUtils.isNotEmpty(tags)) {
            // Tags are copied into new RunTag objects, so the returned run does not share the
            // caller's list.
            run.data.runTags = tags.stream().map(dssTag -> new RunTag(dssTag.key, dssTag.value)).collect(Collectors.toList());
            run.info.runName = (String) getTagValue(tags, "mlflow.runName");
        }
        return run;
    }

    /**
     * Returns the value of the mlflow.runName tag, or null for a null, empty or nameless tag list;
     * generateId then falls back to the start time.
     */
    private String getRunNameFromTags(List<RunTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return null;
        }
        final RunTag nameTag = tags.stream().filter((tag) -> "mlflow.runName".equals(tag.key)).findFirst().orElse(null);
        if (nameTag == null) {
            return null;
        }
        return nameTag.value;
    }

    /**
     * All metric rows of one run ordered by key then timestamp; each becomes a DSSMLflowMetric
     * built from key, value, step and timestamp in that argument order.
     */
    private List<DSSMLflowMetric> getRunMetrics(DSSDBConnection conn, String projectKey, String runId) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        PreparedStatement ps = getPreparedStatement(conn, getRunMetrics);
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, runId);
        ps.execute();
        List<DSSMLflowMetric> ret = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                ret.add(new DSSMLflowMetric(rs.getString(METRIC_KEY_FIELD), rs.getDouble(METRIC_VALUE_FIELD),
                        rs.getLong(METRIC_STEP_FIELD), rs.getLong(METRIC_TIMESTAMP_FIELD)));
            }
        }
        return ret;
    }

    /**
     * Full history of one metric key for a run, ordered by step then timestamp; an unknown run or
     * key gives an empty list rather than NotFoundException.
     */
    public List<DSSMLflowMetric> getMetricHistory(String projectKey, String runId, String metricKey) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        checkArgument(StringUtils.isNotBlank(metricKey), "metricKey can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getRunMetric);
            {
                int i = 0;
                ps.setString(++i, projectKey);
                ps.setString(++i, runId);
                ps.setString(++i, metricKey);
            }
            ps.execute();
            List<DSSMLflowMetric> ret = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    ret.add(new DSSMLflowMetric(rs.getString(METRIC_KEY_FIELD), rs.getDouble(METRIC_VALUE_FIELD),
                            rs.getLong(METRIC_STEP_FIELD), rs.getLong(METRIC_TIMESTAMP_FIELD)));
                }
            }
            return ret;
        }
    }

    /**
     * Parameters of one run in database order, or an empty list when none are stored.
     */
    private List<RunParam> getRunParams(DSSDBConnection conn, String projectKey, String runId) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        PreparedStatement ps = getPreparedStatement(conn, getRunParams);
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, runId);
        ps.execute();
        List<RunParam> ret = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                ret.add(new RunParam(rs.getString(PARAMETER_KEY_FIELD), rs.getString(PARAMETER_VALUE_FIELD)));
            }
        }
        return ret;
    }

    /**
     * Stored tags of one run; the returned ArrayList is mutable because getRunOrNull appends the
     * synthetic name tag to it.
     */
    private List<RunTag> getRunTags(DSSDBConnection conn, String projectKey, String runId) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        PreparedStatement ps = getPreparedStatement(conn, getRunTags);
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, runId);
        ps.execute();
        List<RunTag> ret = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                ret.add(new RunTag(rs.getString(TAG_KEY_FIELD), rs.getString(TAG_VALUE_FIELD)));
            }
        }
        return ret;
    }

    /**
     * Sets status and end time, then re-reads the run on a new connection. The status string is
     * stored as given and turned back with RunStatus.valueOf on every read, so it must match an
     * enum constant name exactly or later reads of this run throw IllegalArgumentException. An
     * unknown run id updates nothing and the re-read raises NotFoundException.
     */
    public Run updateRunStatusEndTime(String projectKey, String runId, String status, long endTime) throws SQLException,
            NotFoundException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        checkArgument(StringUtils.isNotBlank(status), "status can not be empty");
        checkArgument(endTime >= 0L, "end of time can not be negative");

        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateRunSetStatusEndTime);
            ps.setString(++i, status);
            ps.setLong(++i, endTime);
            ps.setString(++i, projectKey);
            ps.setString(++i, runId);
            ps.execute();
            conn.commit();
        }
        return getRun(projectKey, runId, false);
    }

    /**
     * Sets the lifecycle stage of a single run and returns it re-read; its metrics, params and
     * tags stay untouched until garbageCollectDB removes rows of deleted runs.
     */
    public Run updateRunLifecycle(String projectKey, String runId, String lifecycleStage) throws SQLException, NotFoundException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        checkArgument(StringUtils.isNotBlank(lifecycleStage), "lifecycleStage can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateRunSetLifecycle);
            ps.setString(++i, lifecycleStage);
            ps.setString(++i, projectKey);
            ps.setString(++i, runId);
            ps.execute();
            conn.commit();
        }
        return getRun(projectKey, runId, false);
    }

    /**
     * Upserts a run tag after confirming on the same connection that the run exists. runUUID is
     * written only when a new tag row is inserted; the update path keys on project, run id and key
     * alone.
     */
    public void setRunTag(String projectKey, String runUUID, String runId, String key, String value) throws SQLException, NotFoundException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        checkArgument(StringUtils.isNotBlank(key), "key can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            getRun(conn, projectKey, runId, false); // will throw NotFoundException
            insertUpdateRunTag(conn, projectKey, runUUID, runId, key, value);
            conn.commit();
        }
    }

    /**
     * Removes one run tag without checking that the run exists; an absent key changes nothing.
     */
    public void deleteRunTag(String projectKey, String runId, String key) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        checkArgument(StringUtils.isNotBlank(key), "key can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement psDelete = getPreparedStatement(conn, deleteRunTag);
            int i = 0;
            psDelete.setString(++i, projectKey);
            psDelete.setString(++i, runId);
            psDelete.setString(++i, key);
            psDelete.execute();
            conn.commit();
        }
    }

    /**
     * Both keys must be non-blank. fullRun also loads metrics and params; otherwise those fields
     * keep the defaults a new Run has.
     */
    public Run getRun(String projectKey, String runId, boolean fullRun) throws SQLException, NotFoundException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getRun(conn, projectKey, runId, fullRun);
        }
    }

    /**
     * Turns the null of getRunOrNull into NotFoundException for callers that require the run.
     */
    private Run getRun(DSSDBConnection conn, String projectKey, String runId, boolean fullRun) throws SQLException, NotFoundException {
        final Run run = getRunOrNull(conn, projectKey, runId, fullRun);
        if (run == null) {
            throw new NotFoundException("Run not found: " + runId);
        }
        return run;
    }

    /**
     * Reads a run joined with its experiment, so a run whose experiment row is missing from the
     * project is reported as not found, i.e. null.
     */
    private Run getRunOrNull(DSSDBConnection conn, String projectKey, String runId, boolean fullRun) throws SQLException {
        int i = 0;
        PreparedStatement ps = getPreparedStatement(conn, getRun);
        ps.setString(++i, projectKey);
        ps.setString(++i, runId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                Run run = new Run();
                // The id comes from the argument, which equals the stored RUN_ID because the query
                // filtered on it.
                run.info.runId = runId;
                run.info.experimentId = rs.getString(RUN_EXPERIMENT_ID_FIELD);
                run.info.runUuid = rs.getString(RUN_UUID_FIELD);
                run.info.startTime = rs.getLong(RUN_START_TIME_FIELD);
                run.info.endTime = rs.getLong(RUN_END_TIME_FIELD);
                // valueOf throws IllegalArgumentException if the stored status is not exactly the
                // name of a RunStatus constant.
                run.info.status = RunStatus.valueOf(rs.getString(RUN_STATUS_FIELD));
                run.info.artifactUri = rs.getString(RUN_ARTIFACT_URI_FIELD);
                run.info.userId = rs.getString(RUN_USER_ID_FIELD);
                run.info.lifecycleStage = rs.getString(RUN_LIFECYCLE_STAGE_FIELD);
                run.data.runTags = getRunTags(conn, projectKey, runId);
                // The experiment name comes from the joined experiment row and is added as a
                // synthetic tag on every read, whatever fullRun is; it is never stored.
                run.data.runTags.add(new RunTag("dku-ext.experimentName", rs.getString(EXPERIMENT_NAME_FIELD)));
                if (fullRun) {
                    run.data.metrics = getRunMetrics(conn, projectKey, runId);
                    run.data.runParams = getRunParams(conn, projectKey, runId);
                }
                // The run name is looked up among the tags after the synthetic tag is added; it
                // stays null when no mlflow.runName tag exists.
                run.info.runName = (String) getTagValue(run.data.runTags, "mlflow.runName");
                return run;
            }
            return null;
        }
    }

    /**
     * All run ids of the project ordered by start time, newest first, then loaded in bulk with
     * metrics and params, keeping that order.
     */
    public List<Run> getProjectRuns(String projectKey, boolean retrieveExtensions) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final PreparedStatement ps = getPreparedStatement(conn, getProjectRunIds);
            ps.setString(1, projectKey);
            ps.execute();
            final List<String> runIds = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    runIds.add(rs.getString(RUN_ID_FIELD));
                }
            }
            return getRuns(conn, projectKey, runIds, retrieveExtensions);
        }
    }

    /**
     * Bulk counterpart of getRunOrNull: for each chunk it fills maps of tags, metrics and params
     * keyed by run id, then reads the runs joined with experiments, and finally returns runs in
     * the order of runIds. Metrics and params are always loaded here, and the experiment-name tag
     * only with retrieveExtensions. Ids without a joined row map to null.
     */
    private List<Run> getRuns(DSSDBConnection conn, String projectKey, List<String> runIds, boolean retrieveExtensions) throws SQLException {
        if (CollectionUtils.isEmpty(runIds)) {
            return new ArrayList<>();
        }
        final Map<String, List<RunTag>> mapTags = new HashMap<>();
        final Map<String, List<DSSMLflowMetric>> mapMetrics = new HashMap<>();
        final Map<String, List<RunParam>> mapParams = new HashMap<>();
        final Map<String, Run> mapRuns = new HashMap<>();
        for (List<String> runIdsChunk : Lists.partition(runIds, 30000)) {
            final HashSet<String> runIdsChunkSet = new HashSet<>(runIdsChunk);
            // The three maps accumulate across chunks; each chunk's queries add entries only for
            // that chunk's ids.
            getRunsTags(conn, projectKey, runIdsChunkSet, mapTags);
            getRunsMetrics(conn, projectKey, runIdsChunkSet, mapMetrics);
            getRunsParams(conn, projectKey, runIdsChunkSet, mapParams);

            PreparedStatement psRuns = getPreparedStatementWithList(conn, getRuns, runIdsChunkSet);
            psRuns.setString(1, projectKey);
            psRuns.execute();
            try (ResultSet rs = psRuns.getResultSet()) {
                String runId;
                while (rs.next()) {
                    runId = rs.getString(RUN_ID_FIELD);
                    Run run = new Run();
                    run.info.runId = runId;
                    run.info.experimentId = rs.getString(RUN_EXPERIMENT_ID_FIELD);
                    run.info.runUuid = rs.getString(RUN_UUID_FIELD);
                    run.info.startTime = rs.getLong(RUN_START_TIME_FIELD);
                    run.info.endTime = rs.getLong(RUN_END_TIME_FIELD);
                    run.info.status = RunStatus.valueOf(rs.getString(RUN_STATUS_FIELD));
                    run.info.artifactUri = rs.getString(RUN_ARTIFACT_URI_FIELD);
                    run.info.userId = rs.getString(RUN_USER_ID_FIELD);
                    run.info.lifecycleStage = rs.getString(RUN_LIFECYCLE_STAGE_FIELD);
                    // A run without stored tags gets a fresh list, so the extension tag can still
                    // be appended.
                    List<RunTag> tagsList = mapTags.get(runId);
                    if (null == tagsList) {
                        tagsList = new ArrayList<>();
                    }

                    if (retrieveExtensions) {
                        tagsList.add(new RunTag("dku-ext.experimentName", rs.getString(EXPERIMENT_NAME_FIELD)));
                    }

                    run.data.runTags = tagsList;
                    run.info.runName = (String) getTagValue(run.data.runTags, "mlflow.runName");
                    // Runs without stored metrics or params keep the default values a new Run has
                    // for those fields.
                    if (mapMetrics.containsKey(runId)) {
                        run.data.metrics = mapMetrics.get(runId);
                    }

                    if (mapParams.containsKey(runId)) {
                        run.data.runParams = mapParams.get(runId);
                    }
                    mapRuns.put(runId, run);
                }
            }
        }
        // mapRuns::get yields null for any id that matched no row in the join.
        return runIds.stream().map(mapRuns::get).collect(Collectors.toList());
    }

    /**
     * Appends the parameters of the chunk's runs to mapParams, grouped by run id.
     */
    private void getRunsParams(DSSDBConnection conn, String projectKey, Set<String> runIdsChunk, Map<String, List<RunParam>> mapParams)
            throws SQLException {
        PreparedStatement psParams = getPreparedStatementWithList(conn, getRunsParams, runIdsChunk);
        psParams.setString(1, projectKey);
        psParams.execute();
        try (ResultSet rsParams = psParams.getResultSet()) {
            String runId;
            String parameterKey;
            String parameterValue;
            while (rsParams.next()) {
                runId = rsParams.getString(PARAMETER_RUN_ID_FIELD);
                parameterKey = rsParams.getString(PARAMETER_KEY_FIELD);
                parameterValue = rsParams.getString(PARAMETER_VALUE_FIELD);
                if (!mapParams.containsKey(runId)) {
                    mapParams.put(runId, new ArrayList<>());
                }
                mapParams.get(runId).add(new RunParam(parameterKey, parameterValue));
            }
        }
    }

    /**
     * Appends the metrics of the chunk's runs to mapMetrics; because the query sorts globally by
     * key then timestamp, each run's list keeps that order after grouping.
     */
    private void getRunsMetrics(DSSDBConnection conn, String projectKey, Set<String> runIdsChunk, Map<String,
            List<DSSMLflowMetric>> mapMetrics) throws SQLException {
        PreparedStatement psMetrics = getPreparedStatementWithList(conn, getRunsMetrics, runIdsChunk);
        psMetrics.setString(1, projectKey);
        psMetrics.execute();
        try (ResultSet rsMetrics = psMetrics.getResultSet()) {
            String runId;
            String metricKey;
            double metricValue;
            long metricTS;
            long metricStep;
            while (rsMetrics.next()) {
                runId = rsMetrics.getString(METRIC_RUN_ID_FIELD);
                metricKey = rsMetrics.getString(METRIC_KEY_FIELD);
                metricValue = rsMetrics.getDouble(METRIC_VALUE_FIELD);
                metricTS = rsMetrics.getLong(METRIC_TIMESTAMP_FIELD);
                metricStep = rsMetrics.getLong(METRIC_STEP_FIELD);
                if (!mapMetrics.containsKey(runId)) {
                    mapMetrics.put(runId, new ArrayList<>());
                }
                mapMetrics.get(runId).add(new DSSMLflowMetric(metricKey, metricValue, metricStep, metricTS));
            }
        }
    }

    /**
     * Appends the stored tags of the chunk's runs to mapTags, grouped by run id.
     */
    private void getRunsTags(DSSDBConnection conn, String projectKey, Set<String> runIdsChunk, Map<String, List<RunTag>> mapTags) throws SQLException {
        PreparedStatement psTags = getPreparedStatementWithList(conn, getRunsTags, runIdsChunk);
        psTags.setString(1, projectKey);
        psTags.execute();
        try (ResultSet rsTags = psTags.getResultSet()) {
            String runId;
            String tagKey;
            String tagValue;
            while (rsTags.next()) {
                runId = rsTags.getString(TAG_RUN_ID_FIELD);
                tagKey = rsTags.getString(TAG_KEY_FIELD);
                tagValue = rsTags.getString(TAG_VALUE_FIELD);
                if (!mapTags.containsKey(runId)) {
                    mapTags.put(runId, new ArrayList<>());
                }
                mapTags.get(runId).add(new RunTag(tagKey, tagValue));
            }
        }
    }

    /**
     * Logs one run parameter and commits. The value is checked against the configured byte limit
     * before any connection is taken. The private overload takes runId before runUUID, and the
     * call passes them in that order.
     */
    public void insertParameter(String projectKey, String runUUID, String runId, String key, String value) throws SQLException {
        checkArgument(StringUtils.isNotBlank(projectKey), "Project can not be empty");
        checkArgument(StringUtils.isNotBlank(runId), "runId can not be empty");
        checkArgument(StringUtils.isNotBlank(key), "key can not be empty");
        checkParameterSize(key, value, getParameterMaxSizeKB());
        try (DSSDBConnection conn = acquireConnection()) {
            insertParameter(conn, projectKey, runId, runUUID, key, value);
            conn.commit();
        }
    }

    /**
     * Parameters are write-once: any existing row for the project, run id and key, even with an
     * identical value, throws InvalidParameterException showing the old and new values. Otherwise
     * a row is inserted in PARAMETERS_COLUMNS order: project, uuid, run id, key, value.
     */
    private void insertParameter(DSSDBConnection conn, String projectKey, String runId, String runUUID, String key, String value) throws SQLException {
        PreparedStatement psGet = getPreparedStatement(conn, getParam);
        psGet.setString(1, projectKey);
        psGet.setString(2, runId);
        psGet.setString(3, key);
        psGet.execute();
        try (ResultSet rs = psGet.getResultSet()) {
            if (rs.next()) {
                throw new InvalidParameterException("Changing param values is not allowed. Param with key='" + key
                        + " was already logged with value='" + rs.getString(PARAMETER_VALUE_FIELD) + "' for run ID='" + runId
                        + "'. Attempted logging new value '" + value + "'.");
            }
            PreparedStatement psInsert = getPreparedStatement(conn, insertParam);
            psInsert.setString(1, projectKey);
            psInsert.setString(2, runUUID);
            psInsert.setString(3, runId);
            psInsert.setString(4, key);
            psInsert.setString(5, value);
            psInsert.execute();
        }
    }

    /**
     * Logs or overwrites one run metric and commits; the metric's run_id and run_uuid must already
     * be set by the caller.
     */
    public void insertUpdateMetric(String projectKey, DSSMLflowMetric metric) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            insertUpdateMetric(conn, projectKey, metric);
            conn.commit();
        }
    }

    /**
     * A metric row is identified by project, run id, key, step and timestamp. Logging loss 0.5 at
     * step 1 and time 1000, then loss 0.4 with the same step and time, leaves one row holding 0.4;
     * the same key at step 2 adds a second history row.
     */
    private void insertUpdateMetric(DSSDBConnection conn, String projectKey, DSSMLflowMetric metric) throws SQLException {
        PreparedStatement psGet = getPreparedStatement(conn, getMetric);
        psGet.setString(1, projectKey);
        psGet.setString(2, metric.run_id);
        psGet.setString(3, metric.key);
        psGet.setLong(4, metric.step);
        psGet.setLong(5, metric.timestamp);
        psGet.execute();
        try (ResultSet rs = psGet.getResultSet()) {
            if (rs.next()) {
                // Already present
                PreparedStatement psUpdate = getPreparedStatement(conn, updateMetric);
                // The fill methods of DSSMLflowMetric must bind in the order of updateMetric
                // (value first, then the five identity columns) and of insertMetric
                // (METRICS_COLUMNS order).
                metric.fillRunUpdateStatement(psUpdate, projectKey);
                psUpdate.execute();
            }
            else {
                // New metric to log
                PreparedStatement psInsert = getPreparedStatement(conn, insertMetric);
                metric.fillRunInsertStatement(psInsert, projectKey, metric.run_id, metric.run_uuid);
                psInsert.execute();
            }
        }
    }

    /**
     * Run tag upsert on the caller's connection without commit; runUUID is written only when a new
     * row is inserted.
     */
    private void insertUpdateRunTag(DSSDBConnection conn, String projectKey, String runUUID, String runId, String key, String value) throws SQLException {
        PreparedStatement psGet = getPreparedStatement(conn, getRunTag);
        psGet.setString(1, projectKey);
        psGet.setString(2, runId);
        psGet.setString(3, key);
        psGet.execute();
        try (ResultSet rs = psGet.getResultSet()) {
            if (rs.next()) {
                PreparedStatement psUpdate = getPreparedStatement(conn, updateRunTag);
                psUpdate.setString(1, value);
                psUpdate.setString(2, projectKey);
                psUpdate.setString(3, runId);
                psUpdate.setString(4, key);
                psUpdate.execute();
            }
            else {
                PreparedStatement psInsert = getPreparedStatement(conn, insertRunTag);
                psInsert.setString(1, projectKey);
                psInsert.setString(2, runUUID);
                psInsert.setString(3, runId);
                psInsert.setString(4, key);
                psInsert.setString(5, value);
                psInsert.execute();
            }
        }
    }

    /**
     * Logs params, then metrics, then model copies of model-bound metrics, then tags, all on one
     * connection with one commit at the end. A repeated param key throws before that commit is
     * reached. Params and tags are stored with runId as both run id and uuid.
     */
    public void logBatch(String projectKey, String runId, List<DSSMLflowMetric> metrics, List<RunParam> params, List<RunTag> tags) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            for (RunParam param: params) {
                insertParameter(conn, projectKey, runId, runId, param.key, param.value);
            }

            for (DSSMLflowMetric metric: metrics) {
                // Attach each metric to this run
                metric.run_id = runId;
                // The assignment above modifies the caller's metric objects in place, so they
                // point at this run after the call returns.
                insertUpdateMetric(conn, projectKey, metric);
            }

            // Metrics bound to a model are also recorded for that model
            final Map<String, List<DSSMLflowMetric>> metricsByModel =
                    metrics.stream()
                    .filter(m -> StringUtils.isNotBlank(m.model_id))
                    .collect(Collectors.groupingBy(m -> m.model_id));
            // Example: metrics with model ids m1, m1 and blank form a single group m1 of two
            // metrics, while the blank one stays a run metric only. Each group is compared with
            // the model's stored metrics and only new ones are inserted.
            for (Map.Entry<String, List<DSSMLflowMetric>> entry: metricsByModel.entrySet()) {
                String currentModelId = entry.getKey();
                List<DSSMLflowMetric> metricsForThisModel = entry.getValue();
                insertMissingModelMetrics(conn, projectKey, currentModelId, metricsForThisModel);
            }

            // Tags come last; an existing key for the run gets its value replaced rather than
            // duplicated.
            for (RunTag tag : tags) {
                insertUpdateRunTag(conn, projectKey, runId, runId, tag.key, tag.value);
            }

            conn.commit();
        }
    }

    /**
     * Same search flow as for experiments: MLflowSearchRunsTranslator builds SQL returning RUN_ID
     * values in the wanted order, and getRuns loads those runs with extensions, metrics and
     * params, preserving that order.
     */
    public List<Run> searchRuns_NT(String projectKey, List<String> experimentIds, ViewType runViewType, String filter, long maxResults,
            List<String> orderBy) throws SQLException {
        logger.debug("Searching runs in project " + projectKey + " with filter " + filter + " and order by " + orderBy);
        final MLflowSearchRunsTranslator mlfee = new MLflowSearchRunsTranslator(this, projectKey, experimentIds, filter, orderBy, maxResults, runViewType);
        final String query = mlfee.translate();
        logger.debug("Generated SQL search query: " + query);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, query);
            ps.execute();
            List<String> runIds = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    runIds.add(rs.getString(RUN_ID_FIELD));
                }
                return getRuns(conn, projectKey, runIds, true);
            }
        }
    }

    /**
     * Adds parameters to a logged model and commits; fails if any of the keys is already stored
     * for that model.
     */
    public void insertModelParameters(String projectKey, String modelId, List<ModelParam> params) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            insertModelParameters(projectKey, modelId, params, conn);
            conn.commit();
        }
    }

    /**
     * Checks all incoming keys at once through an IN list over the distinct keys, reporting the
     * first stored row found in the exception. Otherwise every param goes into one JDBC batch
     * executed together; logLoggedModel calls this only for non-empty lists.
     */
    private void insertModelParameters(String projectKey, String modelId, List<ModelParam> params, DSSDBConnection conn) throws SQLException {
        final List<String> keysToCheck = params.stream().map(param -> param.key).toList();
        final PreparedStatement psGet = getPreparedStatementWithList(conn, getModelParams, new HashSet<>(keysToCheck));
        psGet.setString(1, projectKey);
        psGet.setString(2, modelId);
        psGet.execute();
        try (ResultSet rs = psGet.getResultSet()) {
            if (rs.next()) {
                throw new InvalidParameterException("Changing param values is not allowed. Param with key='"
                        + rs.getString(PARAMETER_KEY_FIELD) + " was already logged with value='" + rs.getString(PARAMETER_VALUE_FIELD)
                        + "' for model ID='" + modelId + "'.");
            }
        }

        final PreparedStatement psInsert = getPreparedStatement(conn, insertModelParam);
        // fillInsertStatement must bind in MODEL_PARAMETERS_COLUMNS order: project, model id, key,
        // value.
        for (ModelParam param: params) {
            param.fillInsertStatement(psInsert, projectKey, modelId);
            psInsert.addBatch();
        }
        psInsert.executeBatch();
    }

    /**
     * Upserts tags of a logged model and commits.
     */
    public void upsertModelTags(String projectKey, String modelId, List<ModelTag> tags) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            upsertModelTags(projectKey, modelId, tags, conn);
            conn.commit();
        }
    }

    /**
     * Splits incoming tags by whether their key is already stored: with stored key a and incoming
     * a=1 and b=2, a is updated and b inserted, each group sent as its own batch. Two incoming
     * tags with the same key fall into the same group.
     */
    private void upsertModelTags(String projectKey, String modelId, List<ModelTag> tags, DSSDBConnection conn) throws SQLException {
        final List<String> keysToCheck = tags.stream().map(tag -> tag.key).toList();
        final PreparedStatement psGet = getPreparedStatementWithList(conn, getModelTags, new HashSet<>(keysToCheck));
        psGet.setString(1, projectKey);
        psGet.setString(2, modelId);
        psGet.execute();
        final List<String> tagKeyFound = new ArrayList<>();
        try (ResultSet rs = psGet.getResultSet()) {
            while (rs.next()) {
                tagKeyFound.add(rs.getString(TAG_KEY_FIELD));
            }
        }

        final List<ModelTag> tagsToUpdate = tags.stream().filter(tag -> tagKeyFound.contains(tag.key)).toList();
        if (!tagsToUpdate.isEmpty()) {
            final PreparedStatement psUpdate = getPreparedStatement(conn, updateModelTag);
            for (ModelTag tag: tagsToUpdate) {
                tag.fillUpdateStatement(psUpdate, projectKey, modelId);
                psUpdate.addBatch();
            }
            psUpdate.executeBatch();
        }

        final List<ModelTag> tagsToInsert = tags.stream().filter(tag -> !tagKeyFound.contains(tag.key)).toList();
        if (!tagsToInsert.isEmpty()) {
            final PreparedStatement psInsert = getPreparedStatement(conn, insertModelTag);
            for (ModelTag tag: tagsToInsert) {
                tag.fillInsertStatement(psInsert, projectKey, modelId);
                psInsert.addBatch();
            }
            psInsert.executeBatch();
        }
    }

    /**
     * Removes one model tag by key; an absent key changes nothing.
     */
    public void deleteModelTag(String projectKey, String modelId, String TagKey) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final PreparedStatement psInsert = getPreparedStatement(conn, deleteModelTag);
            psInsert.setString(1, projectKey);
            psInsert.setString(2, modelId);
            psInsert.setString(3, TagKey);
            psInsert.execute();
            conn.commit();
        }
    }

    /**
     * Loads the tags of all given models in one query and groups them by model id.
     * Collectors.groupingBy rejects null keys, so rows without a model id are filed under
     * "default".
     */
    private @NonNull Map<String, List<ModelTag>> getLoggedModelsTags(String projectKey, Set<String> modelIds, DSSDBConnection conn) throws SQLException {
        int i = 0;
        final PreparedStatement ps = getPreparedStatementWithList(conn, getModelTagsByModelId, modelIds);
        ps.setString(++i, projectKey);
        ps.execute();
        final List<ModelTag> modelTags = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                modelTags.add(ModelTag.fromDBResult(rs));
            }
            return modelTags.stream().collect(Collectors.groupingBy((tag) -> tag.model_id != null ? tag.model_id : "default"));
        }
    }

    /**
     * Same grouping as the tag loader, applied to model parameters.
     */
    private @NonNull Map<String, List<ModelParam>> getLoggedModelsParams(String projectKey, Set<String> modelIds, DSSDBConnection conn) throws SQLException {
        final PreparedStatement ps = getPreparedStatementWithList(conn, getModelParamsByModelId, modelIds);
        ps.setString(1, projectKey);
        ps.execute();
        final List<ModelParam> modelParams = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                modelParams.add(ModelParam.fromDBResult(rs));
            }
            return modelParams.stream().collect(Collectors.groupingBy((param) -> param.model_id != null ? param.model_id : "default"));
        }
    }

    /**
     * Same grouping for model metrics, each row built with DSSMLflowMetric.fromModelDBResult.
     */
    private @NonNull Map<String, List<DSSMLflowMetric>> getLoggedModelsMetrics(String projectKey, Set<String> modelIds, DSSDBConnection conn) throws SQLException {
        final PreparedStatement ps = getPreparedStatementWithList(conn, getModelMetricsByModelId, modelIds);
        ps.setString(1, projectKey);
        ps.execute();
        final List<DSSMLflowMetric> modelMetrics = new ArrayList<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                modelMetrics.add(DSSMLflowMetric.fromModelDBResult(rs));
            }
            return modelMetrics.stream().collect(Collectors.groupingBy((metric) -> metric.model_id != null ? metric.model_id : "default"));
        }
    }

    /**
     * Stores a single model metric under the model id it carries, unless an equal metric is
     * already stored, and commits.
     */
    public void insertMissingModelMetric(String projectKey, DSSMLflowMetric modelMetric) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final List<DSSMLflowMetric> metrics = new ArrayList<>();
            metrics.add(modelMetric);
            insertMissingModelMetrics(conn, projectKey, modelMetric.model_id, metrics);
            conn.commit();
        }
    }

    /**
     * Insert-only: stored values are never overwritten. It reads the model's stored metrics for
     * the incoming keys and drops each incoming metric equal, by DSSMLflowMetric.equals, to one of
     * them; the remaining metrics are inserted as one batch in MODEL_METRICS_COLUMNS order.
     */
    private void insertMissingModelMetrics(DSSDBConnection conn, String projectKey, String modelId, List<DSSMLflowMetric> metrics) throws SQLException {
        final List<String> keysToCheck = metrics.stream().map(metric -> metric.key).toList();
        final PreparedStatement psGet = getPreparedStatementWithList(conn, getModelMetrics, new HashSet<>(keysToCheck));
        psGet.setString(1, projectKey);
        psGet.setString(2, modelId);
        psGet.execute();
        final List<DSSMLflowMetric> metricsFound = new ArrayList<>();
        try (ResultSet rs = psGet.getResultSet()) {
            while (rs.next()) {
                metricsFound.add(DSSMLflowMetric.fromModelDBResult(rs));
            }
        }

        final List<DSSMLflowMetric> metricsToAdd = metrics.stream().filter(metric -> !metricsFound.contains(metric)).toList();
        // Nothing new to add, so no insert statement is even prepared.
        if (metricsToAdd.isEmpty()) {
            return;
        }

        final PreparedStatement psInsert = getPreparedStatement(conn, insertModelMetric);
        for (DSSMLflowMetric metric: metricsToAdd) {
            metric.fillModelInsertStatement(psInsert, projectKey, modelId);
            psInsert.addBatch();
        }
        psInsert.executeBatch();
    }

    /**
     * Stores a legacy model unless a model already exists for the same run id and artifact path.
     * An existing logged model raises a version conflict, while an existing legacy model leaves
     * the table unchanged and nothing is committed.
     */
    public void logModel(String projectKey, Model model) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            try {
                Model modelFound = getModelByRunAndArtifactPath(projectKey, model, conn);
                if (modelFound instanceof LoggedModel) {
                    throw new IllegalArgumentException(String.format(
                        "Version conflict: Cannot relog a model from MLflow 2.x or below over an existing model from MLflow 3.x and above named '%s'. Please rename this model.",
                        modelFound.artifactPath
                    ));
                }
            }
            catch (NotFoundException e) {
                // The insert happens only on the NotFoundException path; fillInsertStatement must
                // bind in MODELS_COLUMNS order.
                final PreparedStatement ps = getPreparedStatement(conn, insertModel);
                model.fillInsertStatement(ps, projectKey);
                ps.execute();
                conn.commit();
            }
        }
    }

    /**
     * Looks a model up by project, run id and artifact path on a fresh connection.
     */
    public @NonNull Model getModelByRunAndArtifactPath(String projectKey, Model model) throws SQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            return getModelByRunAndArtifactPath(projectKey, model, conn);
        }
    }

    private @NonNull Model getModelByRunAndArtifactPath(String projectKey, Model model, DSSDBConnection conn)
        throws SQLException, NotFoundException
    {
        int i = 0;
        PreparedStatement ps = getPreparedStatement(conn, getModelByRunAndArtifactPath);
        ps.setString(++i, projectKey);
        ps.setString(++i, model.runId);
        ps.setString(++i, model.artifactPath);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                // Only the first row is read, and LoggedModel.isLoggedModel decides which model
                // class it becomes.
                return LoggedModel.isLoggedModel(rs) ? LoggedModel.fromDBResult(rs) : LegacyModel.fromDBResult(rs);
            } else {
                throw new NotFoundException("Model not found: " + model.artifactPath);
            }
        }
    }

    /**
     * Mirror of logModel for logged models: an existing legacy model at the same run id and
     * artifact path raises a version conflict, an existing logged model leaves everything as is. A
     * new model is inserted with its tags and params in one commit; its metrics are not stored
     * here.
     */
    public void logLoggedModel(String projectKey, LoggedModel model) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            try {
                Model modelFound = getModelByRunAndArtifactPath(projectKey, model, conn);
                if (modelFound instanceof LegacyModel) {
                    throw new IllegalArgumentException(String.format(
                        "Version conflict: Cannot relog a model from MLflow 3.x and above over an existing model from MLflow 2.x or below named '%s'. Please rename this model.",
                        modelFound.artifactPath
                    ));
                }
            }
            catch (NotFoundException e) {
                final PreparedStatement ps = getPreparedStatement(conn, insertModel);
                model.fillInsertStatement(ps, projectKey);
                ps.execute();
                if (CollectionUtils.isNotEmpty(model.modelTags)) {
                    upsertModelTags(projectKey, model.modelId, model.modelTags, conn);
                }
                if (CollectionUtils.isNotEmpty(model.modelParams)) {
                    insertModelParameters(projectKey, model.modelId, model.modelParams, conn);
                }
                conn.commit();
            }
        }
    }

    /**
     * Loads one logged model, with tags, params and metrics when isEnrichable is true.
     * getLoggedModels puts null in place of an id without a row, hence the null check next to the
     * empty check.
     */
    public LoggedModel getLoggedModel(String projectKey, String modelId, boolean isEnrichable) throws SQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            final List<String> modelIds = Collections.singletonList(modelId);
            final List<LoggedModel> models = getLoggedModels(conn, projectKey, modelIds, isEnrichable);
            if (CollectionUtils.isEmpty(models) || models.get(0) == null) {
                throw new NotFoundException("Model not found: " + modelId);
            }
            return models.get(0);
        }
    }

    /**
     * Artifact paths of every model in the project, logged and legacy; the query has no DISTINCT,
     * so a path used under several runs appears once per run.
     */
    public List<String> getLoggedModelNames(String projectKey) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, getModelNames);
            ps.setString(++i, projectKey);
            ps.execute();
            List<String> modelNames = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    modelNames.add(rs.getString(MODEL_ARTIFACT_PATH_FIELD));
                }
                return modelNames;
            }
        }
    }

    /**
     * Updates stage, last-updated time and status of a logged model found by project and model id;
     * fillUpdateStatement must bind those five values in the query's order. An unknown model id
     * updates nothing.
     */
    public void updateLoggedModel(String projectKey, LoggedModel model) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final PreparedStatement ps = getPreparedStatement(conn, updateLoggedModel);
            model.fillUpdateStatement(ps, projectKey);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Groups the project's models, both kinds, by run id for the given runs. Each chunk of up to
     * 30000 run ids uses its own connection, and after reading, only that chunk's logged models
     * get tags, params and metrics attached. Empty or null input returns an empty map.
     */
    public HashMap<String, List<Model>> listRunsModels(String projectKey, List<String> runIds) throws SQLException {
        final HashMap<String, List<Model>> ret = new HashMap<>();
        if (CollectionUtils.isEmpty(runIds)) {
            return new HashMap<>();
        }
        for (List<String> runIdsChunk : Lists.partition(runIds, 30000)) {
            final HashSet<String> runIdsChunkSet = new HashSet<>(runIdsChunk);
            try (DSSDBConnection conn = acquireConnection()) {
                final PreparedStatement ps = getPreparedStatementWithList(conn, listRunsModels, runIdsChunkSet);
                ps.setString(1, projectKey);
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        final String runId = rs.getString(MODEL_RUN_ID_FIELD);
                        ret.computeIfAbsent(runId, k -> new ArrayList<>())
                                .add(LoggedModel.isLoggedModel(rs) ? LoggedModel.fromDBResult(rs) : LegacyModel.fromDBResult(rs));
                    }
                }
                // ret already holds models of earlier chunks, so filtering on this chunk's run ids
                // keeps enrichment to the new ones; toMap throws IllegalStateException if two of
                // them share a model id.
                final Map<String, LoggedModel> loggedModelsToEnrich =
                        ret.values().stream()
                                .flatMap(List::stream)
                                .filter(model -> runIdsChunkSet.contains(model.runId))
                                .filter(model -> model instanceof LoggedModel)
                                .map(model -> (LoggedModel) model)
                                .collect(Collectors.toMap(model -> model.modelId, model -> model));

                enrichLoggedModel(conn, projectKey, loggedModelsToEnrich.keySet(), loggedModelsToEnrich);
            }
        }
        return ret;
    }

    /**
     * Returns all models of the project: legacy ones in query order, then logged ones after
     * enrichment, in HashMap iteration order, which is unspecified.
     */
    public List<Model> getProjectModels(String projectKey) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            final List<Model> projectModels = new ArrayList<>();
            final Map<String, LoggedModel> loggedModelsToEnrich = new HashMap<>();

            final PreparedStatement ps = getPreparedStatement(conn, getProjectModels);
            ps.setString(1, projectKey);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    if (LoggedModel.isLoggedModel(rs)) {
                        LoggedModel model = LoggedModel.fromDBResult(rs);
                        loggedModelsToEnrich.put(model.modelId, model);
                    } else {
                        projectModels.add(LegacyModel.fromDBResult(rs));
                    }
                }
            }

            enrichLoggedModel(conn, projectKey, loggedModelsToEnrich.keySet(), loggedModelsToEnrich);
            projectModels.addAll(loggedModelsToEnrich.values());
            return projectModels;
        }
    }

    /**
     * Searches logged models with MLflowSearchLoggedModelsTranslator; the generated SQL returns
     * MODEL_MODEL_ID values in result order, and getLoggedModels loads them fully while keeping
     * that order.
     */
    public List<LoggedModel> searchLoggedModels_NT(
            String projectKey,
            List<String> experimentIds,
            String filter,
            long maxResults,
            List<MLflowSearchLoggedModelsTranslator.OrderBy> orderBy,
            ViewType viewType
    ) throws SQLException {
        logger.debug("Searching Logged Models in project " + projectKey + " with filter " + filter + " and order by " + orderBy);
        final MLflowSearchLoggedModelsTranslator mlfee = new MLflowSearchLoggedModelsTranslator(this, projectKey, experimentIds, filter, orderBy, maxResults, viewType);
        final String query = mlfee.translate();
        logger.debug("Generated SQL search query: " + query);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, query);
            ps.execute();
            List<String> loggedModelIds = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    loggedModelIds.add(rs.getString(MODEL_MODEL_ID_FIELD));
                }
                return getLoggedModels(conn, projectKey, loggedModelIds, true);
            }
        }
    }

    /**
     * Public loader that runs on the caller's connection and leaves it open. Models are
     * inner-joined with their experiment, so a model whose experiment row is missing from the
     * project yields null at its position; the result keeps input order, and isEnrichable adds
     * tags, params and metrics chunk by chunk.
     */
    public @NonNull List<LoggedModel> getLoggedModels(DSSDBConnection conn, String projectKey, List<String> loggedModelIds, boolean isEnrichable) throws SQLException {
        if (CollectionUtils.isEmpty(loggedModelIds)) {
            return new ArrayList<>();
        }
        final Map<String, LoggedModel> mapLoggedModels = new HashMap<>();
        for (List<String> loggedModelIdsChunk : Lists.partition(loggedModelIds, 30000)) {
            final HashSet<String> loggedModelIdsChunkSet = new HashSet<>(loggedModelIdsChunk);
            final PreparedStatement ps = getPreparedStatementWithList(conn, getLoggedModels, loggedModelIdsChunkSet);
            ps.setString(1, projectKey);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    final LoggedModel model = LoggedModel.fromDBResult(rs);
                    mapLoggedModels.put(model.modelId, model);
                }
            }
            if (isEnrichable) {
                enrichLoggedModel(conn, projectKey, loggedModelIdsChunkSet, mapLoggedModels);
            }
        }
        return loggedModelIds.stream().map(mapLoggedModels::get).collect(Collectors.toList());
    }

    /**
     * Runs three queries for the chunk and gives each model its lists, skipping ids not in the
     * map. Missing lists become Collections.emptyList(), which is immutable, so code that later
     * adds to these fields must replace the list first.
     */
    private void enrichLoggedModel(DSSDBConnection conn, String projectKey, Set<String> loggedModelIdsChunk,
            Map<String, LoggedModel> mapLoggedModels) throws SQLException {
        if (loggedModelIdsChunk.isEmpty()) {
            return;
        }
        // Fetch and assign tags, params, and metrics
        @NonNull final Map<String, List<ModelTag>> modelTags = getLoggedModelsTags(projectKey, loggedModelIdsChunk, conn);
        @NonNull final Map<String, List<ModelParam>> modelParams = getLoggedModelsParams(projectKey, loggedModelIdsChunk, conn);
        @NonNull final Map<String, List<DSSMLflowMetric>> modelMetrics = getLoggedModelsMetrics(projectKey, loggedModelIdsChunk, conn);

        for (String modelId : loggedModelIdsChunk) {
            LoggedModel model = mapLoggedModels.get(modelId);
            if (model == null) {
                continue;
            }
            model.modelMetrics = modelMetrics.getOrDefault(modelId, Collections.emptyList());
            model.modelTags = modelTags.getOrDefault(modelId, Collections.emptyList());
            model.modelParams = modelParams.getOrDefault(modelId, Collections.emptyList());
        }
    }

    /**
     * Deletes every row of the project in all ten tables, in the order listed, and commits once;
     * each statement binds only the project key.
     */
    public void cleanProject(String projectKey) throws SQLException {
        logger.debug("Clean MLflow DB for project " + projectKey);
        try (DSSDBConnection conn = acquireConnection()) {
            final String[] queries = { deleteTagsForProject, deleteMetricsForProject,
                    deleteParamsForProject, deleteExperimentsTagsForProject, deleteModelsForProject,
                    deleteModelTagsForProject, deleteModelParamsForProject, deleteRunsForProject, deleteExperimentsForProject,
                    deleteModelMetricsForProject
            };
            for (String curStatement : queries) {
                PreparedStatement ps = getPreparedStatement(conn, curStatement);
                ps.setString(1, projectKey);
                ps.execute();
            }
            conn.commit();
        }
    }

    /**
     * Physically removes soft-deleted data of one project in one commit and reports counts.
     * Deletion stages are first propagated from experiments to runs and from runs to logged
     * models, then child rows are removed while the parent rows their subqueries read still exist,
     * and only then the parents themselves.
     */
    public ExperimentTrackingGarbageCollectionReport garbageCollectDB(String projectKey) throws SQLException {
        final ExperimentTrackingGarbageCollectionReport report = new ExperimentTrackingGarbageCollectionReport();
        try (DSSDBConnection conn = acquireConnection()) {
            // Any run whose experiment is deleted is considered as deleted
            executeUpdateProjectStatement(conn, projectKey, updateRunSetStatusDeletedForDeletedExperiments, true);
            // Any logged model of a deleted run is considered as deleted
            executeUpdateProjectStatement(conn, projectKey, updateLoggedModelsSetStatusDeletedForDeletedRuns, true);

            // Delete metrics, params and tags of deleted runs, experiments and models
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedRunsMetrics, true);
            // Each child delete selects parent ids through a subquery on a parent table that still
            // holds the deleted rows, so these must run before the parents go; the true flag binds
            // the project key for that subquery as well.
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedRunsParams, true);
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedRunsTags, true);
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedExperimentsTags, true);
            // Model children are selected through MODELS rows whose stage is deleted, which
            // includes logged models of deleted runs marked by the propagation step above.
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedModelMetrics, true);
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedModelParams, true);
            executeUpdateProjectStatement(conn, projectKey, deleteDeletedModelTags, true);

            // NOTE: the models of deleted runs must be deleted before the runs, as the query selects from the runs table
            report.numberOfDeletedModels = executeUpdateProjectStatement(conn, projectKey, deleteDeletedModels, true);

            // delete runs
            report.numberOfDeletedRuns = executeUpdateProjectStatement(conn, projectKey, deleteDeletedRuns, false);
            // delete experiments
            report.numberOfDeletedExperiments = executeUpdateProjectStatement(conn, projectKey, deleteDeletedExperiments, false);
            // The model total adds models of deleted runs to models deleted by their own stage: 2
            // removed through their runs plus 1 removed by its stage reports 3.
            report.numberOfDeletedModels += executeUpdateProjectStatement(conn, projectKey, deleteDeletedLoggedModels, false);

            conn.commit();
        }
        return report;
    }

    /**
     * Binds the project key once, or twice when the statement's subquery also filters on it; the
     * flag must match the number of '?' in the statement. Returns the affected row count.
     */
    private int executeUpdateProjectStatement(DSSDBConnection conn, String projectKey, String statement, boolean need2projectKey) throws SQLException {
        final PreparedStatement ps = getPreparedStatement(conn, statement);
        ps.setString(1, projectKey);
        if (need2projectKey) {
            ps.setString(2, projectKey);
        }
        return ps.executeUpdate();
    }

    /**
     * Collects experiments, runs and models of a project, each call on its own connection and
     * without synthetic extension tags; runs always come with their metrics and params.
     */
    public ExperimentTrackingExportData getExportData(String projectKey) throws SQLException {
        logger.debug("Preparing export of experiment data from DB...");
        final ExperimentTrackingExportData exportData = new ExperimentTrackingExportData();
        logger.debug("Getting experiments...");
        exportData.experiments = getProjectExperiments(projectKey, false);
        logger.debug("Getting runs...");
        exportData.runs = getProjectRuns(projectKey, false);
        logger.debug("Getting models...");
        exportData.models = getProjectModels(projectKey);
        return exportData;
    }

    /**
     * Replaces the project's data with the export: cleanProject commits the deletion on its own
     * connection first, then everything is inserted on a second connection and committed at the
     * end. Stored ids, names, stages and timestamps are written as exported, not regenerated.
     */
    public void insertExportData(String projectKey, ExperimentTrackingExportData data) throws SQLException {
        int i;
        logger.debugV("Importing experiment data in DB for project %s...", projectKey);
        cleanProject(projectKey);
        try (DSSDBConnection conn = acquireConnection()) {
            logger.debug("Importing experiments...");
            int curExperiment = 0;
            for (Experiment e : data.experiments) {
                i = 0;
                PreparedStatement ps = getPreparedStatement(conn, insertExperiment);
                ps.setString(++i, projectKey);
                ps.setString(++i, e.id);
                ps.setString(++i, e.name);
                ps.setString(++i, e.artifactLocation);
                ps.setString(++i, e.lifecycleStage);

                // Experiment tags are upserted before the experiment row executes, as in
                // realCreateExperiment, and share the final commit.
                if (CollectionUtils.isNotEmpty(e.tags)) {
                    for (ExperimentTag currentTag : e.tags) {
                        insertUpdateExperimentTag(conn, projectKey, e.id, currentTag.key, currentTag.value);
                    }
                }

                // Last update comes before creation, matching EXPERIMENT_COLUMNS order.
                ps.setLong(++i, e.lastUpdateTime);
                ps.setLong(++i, e.creationTime);
                ps.execute();
                curExperiment++;
                // Progress is logged every 100 experiments; runs and models below follow the same
                // pattern.
                if (0 == curExperiment % 100) {
                    logger.debug(curExperiment + "...");
                }
            }
            logger.debug("Importing runs...");
            int curRun = 0;
            for (Run r : data.runs) {
                i = 0;
                PreparedStatement ps = getPreparedStatement(conn, insertRun);
                ps.setString(++i, projectKey);
                ps.setString(++i, r.info.experimentId);
                ps.setString(++i, r.info.runUuid);
                ps.setString(++i, r.info.runId);
                ps.setLong(++i, r.info.startTime);
                ps.setLong(++i, r.info.endTime);
                ps.setString(++i, r.info.status.toString());
                ps.setString(++i, r.info.userId);
                ps.setString(++i, r.info.artifactUri);
                ps.setString(++i, r.info.lifecycleStage);
                ps.execute();

                // Run tags, params and metrics are inserted directly, without the existence checks
                // of the logging paths; the project was emptied just before.
                for (RunTag rt : r.data.runTags) {
                    int j = 0;
                    PreparedStatement psInsert = getPreparedStatement(conn, insertRunTag);
                    psInsert.setString(++j, projectKey);
                    psInsert.setString(++j, r.info.runUuid);
                    psInsert.setString(++j, r.info.runId);
                    psInsert.setString(++j, rt.key);
                    psInsert.setString(++j, rt.value);
                    psInsert.execute();
                }

                for (RunParam rp : r.data.runParams) {
                    int k = 0;
                    PreparedStatement psInsert = getPreparedStatement(conn, insertParam);
                    psInsert.setString(++k, projectKey);
                    psInsert.setString(++k, r.info.runUuid);
                    psInsert.setString(++k, r.info.runId);
                    psInsert.setString(++k, rp.key);
                    psInsert.setString(++k, rp.value);
                    psInsert.execute();
                }

                for (DSSMLflowMetric rp : r.data.metrics) {
                    PreparedStatement psInsert = getPreparedStatement(conn, insertMetric);
                    // Each metric keeps its key, value, step and timestamp but is stored under the
                    // run's id and uuid.
                    rp.fillRunInsertStatement(psInsert, projectKey, r.info.runId, r.info.runUuid);
                    psInsert.execute();
                }
                curRun++;
                if (0 == curRun % 100) {
                    logger.debug(curRun + "...");
                }
            }
            int curModel = 0;
            logger.debug("Importing models...");
            for (Model model : data.models) {
                PreparedStatement ps = getPreparedStatement(conn, insertModel);
                model.fillInsertStatement(ps, projectKey);
                ps.execute();

                // Only logged models carry tags, params and metrics of their own; a legacy model
                // is a single row.
                if (model instanceof LoggedModel loggedModel) {
                    for (ModelTag mt : CollectionUtils.emptyIfNull(loggedModel.modelTags)) {
                        PreparedStatement psInsert = getPreparedStatement(conn, insertModelTag);
                        mt.fillInsertStatement(psInsert, projectKey, loggedModel.modelId);
                        psInsert.execute();
                    }
                    for (ModelParam mp : CollectionUtils.emptyIfNull(loggedModel.modelParams)) {
                        PreparedStatement psInsert = getPreparedStatement(conn, insertModelParam);
                        mp.fillInsertStatement(psInsert, projectKey, loggedModel.modelId);
                        psInsert.execute();
                    }
                    for (DSSMLflowMetric mp : CollectionUtils.emptyIfNull(loggedModel.modelMetrics)) {
                        PreparedStatement psInsert = getPreparedStatement(conn, insertModelMetric);
                        mp.fillModelInsertStatement(psInsert, projectKey, loggedModel.modelId);
                        psInsert.execute();
                    }
                }
                curModel++;
                if (0 == curModel % 100) {
                    logger.debug(curModel + "...");
                }
            }
            conn.commit();
            logger.debugV("Finished importing experiment data in DB for project %s!", projectKey);
        }
    }

    /**
     * Derives a readable id from a name or, when the name is empty, from the start time formatted
     * by DKUDateUtils. Lowercasing uses the root locale, so "I" maps to "i" even when the JVM
     * default is a Turkish locale. Candidates are then tried until isUnique accepts one.
     */
    static String generateId(String name, long startTime, Predicate<String> isUnique) {
        if (StringUtils.isEmpty(name)) {
            name = DKUDateUtils.isoFormatLocal(startTime);
        }
        else {
            name = name.toLowerCase(Locale.ROOT);
        }
        // Ids are truncated to at most 19 chars
        String candidateId = name.replaceAll("[^\\w]", "_");
        // The replacement above turns every character outside [A-Za-z0-9_], Java's default \w,
        // into '_': "my exp-1" becomes "my_exp_1" and accented letters also become '_'. Past 19
        // characters the rest is cut: "a_very_long_experiment_name" keeps "a_very_long_experim".
        if (candidateId.length() > MAX_ID_LENGTH) {
            candidateId = candidateId.substring(0, MAX_ID_LENGTH);
        }
        String finalId = candidateId;
        final StringTransmogrifier transmogrifier = new StringTransmogrifier();
        // Each retry appends "_" and SecretKeyGenerator.generate(3) to the truncated candidate and
        // passes the result through StringTransmogrifier, so a retried id is longer than the
        // candidate; the loop ends only when isUnique returns true.
        while (!isUnique.test(finalId)) {
            // on id collision append a random suffix and retry
            String moreUniqueId = candidateId + "_" + SecretKeyGenerator.generate(3);
            finalId = transmogrifier.transmogrify(moreUniqueId);
        }
        return finalId;
    }

    /**
     * Accepts a candidate when no experiment of the project has that id, reading on the caller's
     * connection. Predicate cannot throw checked exceptions, so SQL errors are logged and rethrown
     * as RuntimeException.
     */
    private String generateExperimentId(DSSDBConnection conn, String projectKey, String name, long startTime) {
        return generateId(name, startTime, candidateId -> {
            try {
                return getExperimentOrNull(conn, projectKey, candidateId) == null;
            }
            catch (Exception e) {
                logger.error("Error while generating experiment id.", e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Same scheme for runs, seeded by the mlflow.runName tag; a candidate is unique when
     * getRunOrNull finds no run with that id in the project.
     */
    private String generateRunId(DSSDBConnection conn, String projectKey, List<RunTag> tags, long startTime) {
        return generateId(getRunNameFromTags(tags), startTime, candidateId -> {
            try {
                return getRunOrNull(conn, projectKey, candidateId, false) == null;
            }
            catch (Exception e) {
                logger.error("Error while generating experiment id.", e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Holder class: the parameter is read from DKUApp once, when the class is initialized on first
     * access, and kept for the JVM's lifetime; the default is 20 KB.
     */
    private static class DipPropertiesHolder {

        static final int PARAMETER_MAX_SIZE_KB =
                DKUApp.getParams().getIntParam("dku.experimentTracking.mlflowParamMaxKB", 20);
    }

    private static int getParameterMaxSizeKB() {
        return DipPropertiesHolder.PARAMETER_MAX_SIZE_KB;
    }

    /**
     * Rejects values whose UTF-8 encoding exceeds maxSizeKB kilobytes of 1024 bytes; null always
     * passes. With 20 KB the limit is 20480 bytes, and a 25000-byte value fails with "25000 bytes
     * (24.41 KB), max 20480 bytes (20 KB)". Characters outside ASCII count two to four bytes each.
     */
    protected static void checkParameterSize(String key, String value, int maxSizeKB) {
        if (value == null) return;

        int maxSizeBytes = maxSizeKB * 1024;
        int parameterBytes = value.getBytes(StandardCharsets.UTF_8).length;

        if (parameterBytes > maxSizeBytes) {
            throw new IllegalArgumentException(
                "Parameter '%s' exceeds limit: %d bytes (%.2f KB), max %d bytes (%d KB)".formatted(
                    key, parameterBytes, ((double) parameterBytes) / 1024, maxSizeBytes, maxSizeKB));
        }
    }

    /**
     * Uses the configured limit read through DipPropertiesHolder.
     */
    protected static void checkParameterSize(String key, String value) {
        checkParameterSize(key, value, getParameterMaxSizeKB());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mlflow.db");

    /**
     * Length at which generateId cuts candidate ids, before any collision suffix is appended.
     */
    private static final int MAX_ID_LENGTH = 19;

    /**
     * Each column pairs a name with a type; the arrays below fix the column order of the insert
     * statements built by InsertQueryBuilder, so every binding of those inserts must follow array
     * order.
     */
    private static final SchemaColumn EXPERIMENT_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(EXPERIMENT_PROJECT_KEY_FIELD, Type.STRING);
    private static final SchemaColumn EXPERIMENT_ID_SCHEMA_COLUMN = new SchemaColumn(EXPERIMENT_ID_FIELD, Type.STRING);
    private static final SchemaColumn EXPERIMENT_NAME_SCHEMA_COLUMN = new SchemaColumn(EXPERIMENT_NAME_FIELD, Type.STRING);
    private static final SchemaColumn EXPERIMENT_ARTIFACT_LOCATION_COLUMN = new SchemaColumn(EXPERIMENT_ARTIFACT_LOCATION_FIELD, Type.STRING);
    private static final SchemaColumn EXPERIMENT_LIFECYCLE_STAGE_COLUMN = new SchemaColumn(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD, Type.STRING);
    private static final SchemaColumn EXPERIMENT_LAST_UPDATE_COLUMN = new SchemaColumn(EXPERIMENT_LAST_UPDATE_FIELD, Type.STRING);
    private static final SchemaColumn EXPERIMENT_CREATION_COLUMN = new SchemaColumn(EXPERIMENT_CREATION_FIELD, Type.STRING);
    /**
     * Order: project, id, name, artifact location, lifecycle stage, last update, creation;
     * realCreateExperiment and insertExportData bind in this order.
     */
    static final SchemaColumn[] EXPERIMENT_COLUMNS = new SchemaColumn[] {
            EXPERIMENT_PROJECT_KEY_SCHEMA_COLUMN,
            EXPERIMENT_ID_SCHEMA_COLUMN,
            EXPERIMENT_NAME_SCHEMA_COLUMN,
            EXPERIMENT_ARTIFACT_LOCATION_COLUMN,
            EXPERIMENT_LIFECYCLE_STAGE_COLUMN,
            EXPERIMENT_LAST_UPDATE_COLUMN,
            EXPERIMENT_CREATION_COLUMN
    };
    /**
     * An experiment is keyed by project plus id; the same id may exist in several projects, and
     * every lookup filters on both.
     */
    static final String[] EXPERIMENTS_INDEX_KEYS = {EXPERIMENT_PROJECT_KEY_FIELD, EXPERIMENT_ID_FIELD};

    private static final SchemaColumn RUN_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(RUN_PROJECT_KEY_FIELD, Type.STRING);
    private static final SchemaColumn RUN_UUID_SCHEMA_COLUMN = new SchemaColumn(RUN_UUID_FIELD, Type.STRING);
    private static final SchemaColumn RUN_EXPERIMENT_ID_SCHEMA_COLUMN = new SchemaColumn(RUN_EXPERIMENT_ID_FIELD, Type.STRING);
    private static final SchemaColumn RUN_START_TIME_SCHEMA_COLUMN = new SchemaColumn(RUN_START_TIME_FIELD, Type.BIGINT);
    private static final SchemaColumn RUN_END_TIME_SCHEMA_COLUMN = new SchemaColumn(RUN_END_TIME_FIELD, Type.BIGINT);
    private static final SchemaColumn RUN_USER_ID_SCHEMA_COLUMN = new SchemaColumn(RUN_USER_ID_FIELD, Type.STRING);
    private static final SchemaColumn RUN_STATUS_SCHEMA_COLUMN = new SchemaColumn(RUN_STATUS_FIELD, Type.STRING);
    private static final SchemaColumn RUN_ARTIFACT_URI_SCHEMA_COLUMN = new SchemaColumn(RUN_ARTIFACT_URI_FIELD, Type.STRING);
    private static final SchemaColumn RUN_LIFECYCLE_STAGE_SCHEMA_COLUMN = new SchemaColumn(RUN_LIFECYCLE_STAGE_FIELD, Type.STRING);
    private static final SchemaColumn RUN_ID_SCHEMA_COLUMN = new SchemaColumn(RUN_ID_FIELD, Type.STRING);
    /**
     * Public order that createRun and insertExportData follow when binding insertRun.
     */
    public static final SchemaColumn[] RUN_COLUMNS = new SchemaColumn[] {
            RUN_PROJECT_KEY_SCHEMA_COLUMN,
            RUN_EXPERIMENT_ID_SCHEMA_COLUMN,
            RUN_UUID_SCHEMA_COLUMN,
            RUN_ID_SCHEMA_COLUMN,
            RUN_START_TIME_SCHEMA_COLUMN,
            RUN_END_TIME_SCHEMA_COLUMN,
            RUN_STATUS_SCHEMA_COLUMN,
            RUN_USER_ID_SCHEMA_COLUMN,
            RUN_ARTIFACT_URI_SCHEMA_COLUMN,
            RUN_LIFECYCLE_STAGE_SCHEMA_COLUMN
    };
    /**
     * Runs are keyed by project and RUN_ID, not by uuid.
     */
    static final String[] RUNS_INDEX_KEYS = {RUN_PROJECT_KEY_FIELD, RUN_ID_FIELD};


    private static final SchemaColumn PARAM_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(PARAMETER_PROJECT_KEY_FIELD, Type.STRING);
    private static final SchemaColumn PARAM_RUN_UUID_SCHEMA_COLUMN = new SchemaColumn(PARAMETER_RUN_UUID_FIELD, Type.STRING);
    private static final SchemaColumn PARAM_RUN_ID_SCHEMA_COLUMN = new SchemaColumn(PARAMETER_RUN_ID_FIELD, Type.STRING);
    private static final SchemaColumn PARAM_KEY_SCHEMA_COLUMN = new SchemaColumn(PARAMETER_KEY_FIELD, Type.STRING);
    private static final SchemaColumn PARAM_VALUE_SCHEMA_COLUMN = new SchemaColumn(PARAMETER_VALUE_FIELD, Type.STRING);
    private static final SchemaColumn PARAM_MODEL_ID_SCHEMA_COLUMN = new SchemaColumn(PARAMETER_MODEL_ID_FIELD, Type.STRING);
    /**
     * Run parameters carry no model id column; the model parameter array below reuses the same
     * SchemaColumn objects, dropping the run columns and adding the model id.
     */
    static final SchemaColumn[] PARAMETERS_COLUMNS = new SchemaColumn[] {
            PARAM_PROJECT_KEY_SCHEMA_COLUMN,
            PARAM_RUN_UUID_SCHEMA_COLUMN,
            PARAM_RUN_ID_SCHEMA_COLUMN,
            PARAM_KEY_SCHEMA_COLUMN,
            PARAM_VALUE_SCHEMA_COLUMN
    };
    static final SchemaColumn[] MODEL_PARAMETERS_COLUMNS = new SchemaColumn[] {
        PARAM_PROJECT_KEY_SCHEMA_COLUMN,
        PARAM_MODEL_ID_SCHEMA_COLUMN,
        PARAM_KEY_SCHEMA_COLUMN,
        PARAM_VALUE_SCHEMA_COLUMN
    };
    /**
     * Parameter keys are unique per model here and per run in the next array, the same triples the
     * write-once checks look up.
     */
    static final String[] MODEL_PARAMETERS_INDEX_KEYS = {PARAMETER_PROJECT_KEY_FIELD, PARAMETER_MODEL_ID_FIELD, PARAMETER_KEY_FIELD};
    static final String[] PARAMETERS_INDEX_KEYS = {PARAMETER_PROJECT_KEY_FIELD, PARAMETER_RUN_ID_FIELD, PARAMETER_KEY_FIELD};

    private static final SchemaColumn TAGS_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(TAG_PROJECT_KEY_FIELD, Type.STRING);
    private static final SchemaColumn TAGS_RUN_UUID_SCHEMA_COLUMN = new SchemaColumn(TAG_RUN_UUID_FIELD, Type.STRING);
    private static final SchemaColumn TAGS_RUN_ID_SCHEMA_COLUMN = new SchemaColumn(TAG_RUN_ID_FIELD, Type.STRING);
    private static final SchemaColumn TAGS_EXPERIMENT_ID_SCHEMA_COLUMN = new SchemaColumn(TAG_EXPERIMENT_ID_FIELD, Type.STRING);
    private static final SchemaColumn TAGS_MODEL_ID_SCHEMA_COLUMN = new SchemaColumn(TAG_MODEL_ID_FIELD, Type.STRING);
    private static final SchemaColumn TAGS_KEY_SCHEMA_COLUMN = new SchemaColumn(TAG_KEY_FIELD, Type.STRING);
    private static final SchemaColumn TAGS_VALUE_SCHEMA_COLUMN = new SchemaColumn(TAG_VALUE_FIELD, Type.STRING);
    /**
     * Run tags store both uuid and run id; experiment and model tags below keep only their owner's
     * id.
     */
    static final SchemaColumn[] RUN_TAGS_COLUMNS = new SchemaColumn[] {
            TAGS_PROJECT_KEY_SCHEMA_COLUMN,
            TAGS_RUN_UUID_SCHEMA_COLUMN,
            TAGS_RUN_ID_SCHEMA_COLUMN,
            TAGS_KEY_SCHEMA_COLUMN,
            TAGS_VALUE_SCHEMA_COLUMN
    };
    static final SchemaColumn[] EXPERIMENT_TAGS_COLUMNS = new SchemaColumn[] {
            TAGS_PROJECT_KEY_SCHEMA_COLUMN,
            TAGS_EXPERIMENT_ID_SCHEMA_COLUMN,
            TAGS_KEY_SCHEMA_COLUMN,
            TAGS_VALUE_SCHEMA_COLUMN
    };
    static final SchemaColumn[] MODEL_TAGS_COLUMNS = new SchemaColumn[]{
            TAGS_PROJECT_KEY_SCHEMA_COLUMN,
            TAGS_MODEL_ID_SCHEMA_COLUMN,
            TAGS_KEY_SCHEMA_COLUMN,
            TAGS_VALUE_SCHEMA_COLUMN
    };
    /**
     * Each tag table is keyed by project, owner id and key, the same triple the upsert methods
     * probe.
     */
    static final String[] RUN_TAGS_INDEX_KEYS = {TAG_PROJECT_KEY_FIELD, TAG_RUN_ID_FIELD, TAG_KEY_FIELD};
    static final String[] EXPERIMENT_TAGS_INDEX_KEYS = {TAG_PROJECT_KEY_FIELD, TAG_EXPERIMENT_ID_FIELD, TAG_KEY_FIELD};
    static final String[] MODEL_TAGS_INDEX_KEYS = {TAG_PROJECT_KEY_FIELD, TAG_MODEL_ID_FIELD, TAG_KEY_FIELD};

    private static final SchemaColumn METRIC_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(METRIC_PROJECT_KEY_FIELD, Type.STRING);
    private static final SchemaColumn METRIC_RUN_UUID_SCHEMA_COLUMN = new SchemaColumn(METRIC_RUN_UUID_FIELD, Type.STRING);
    private static final SchemaColumn METRIC_RUN_ID_SCHEMA_COLUMN = new SchemaColumn(METRIC_RUN_ID_FIELD, Type.STRING);
    private static final SchemaColumn METRIC_KEY_SCHEMA_COLUMN = new SchemaColumn(METRIC_KEY_FIELD, Type.STRING);
    private static final SchemaColumn METRIC_VALUE_SCHEMA_COLUMN = new SchemaColumn(METRIC_VALUE_FIELD, Type.DOUBLE);
    private static final SchemaColumn METRIC_TIMESTAMP_SCHEMA_COLUMN = new SchemaColumn(METRIC_TIMESTAMP_FIELD, Type.BIGINT);
    private static final SchemaColumn METRIC_STEP_SCHEMA_COLUMN = new SchemaColumn(METRIC_STEP_FIELD, Type.BIGINT);
    private static final SchemaColumn METRIC_MODEL_ID_SCHEMA_COLUMN = new SchemaColumn(METRIC_MODEL_ID_FIELD, Type.STRING);
    /**
     * Run metrics; METRICS_INDEX_KEYS below lists the same five columns that getMetric matches on
     * to decide between update and insert.
     */
    static final SchemaColumn[] METRICS_COLUMNS = new SchemaColumn[] {
            METRIC_PROJECT_KEY_SCHEMA_COLUMN,
            METRIC_RUN_UUID_SCHEMA_COLUMN,
            METRIC_RUN_ID_SCHEMA_COLUMN,
            METRIC_KEY_SCHEMA_COLUMN,
            METRIC_VALUE_SCHEMA_COLUMN,
            METRIC_TIMESTAMP_SCHEMA_COLUMN,
            METRIC_STEP_SCHEMA_COLUMN
    };
    /**
     * Model metrics replace the run columns with the model id.
     */
    static final SchemaColumn[] MODEL_METRICS_COLUMNS = new SchemaColumn[] {
        METRIC_PROJECT_KEY_SCHEMA_COLUMN,
        METRIC_MODEL_ID_SCHEMA_COLUMN,
        METRIC_KEY_SCHEMA_COLUMN,
        METRIC_VALUE_SCHEMA_COLUMN,
        METRIC_TIMESTAMP_SCHEMA_COLUMN,
        METRIC_STEP_SCHEMA_COLUMN
    };
    static final String[] METRICS_INDEX_KEYS = {METRIC_PROJECT_KEY_FIELD, METRIC_RUN_ID_FIELD, METRIC_KEY_FIELD, METRIC_STEP_FIELD, METRIC_TIMESTAMP_FIELD};
    static final String[] MODEL_METRICS_INDEX_KEYS = {METRIC_PROJECT_KEY_FIELD, METRIC_MODEL_ID_FIELD, METRIC_KEY_FIELD, METRIC_STEP_FIELD, METRIC_TIMESTAMP_FIELD};

    private static final SchemaColumn MODEL_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(MODEL_PROJECT_KEY_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_RUN_UUID_SCHEMA_COLUMN = new SchemaColumn(MODEL_RUN_UUID_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_RUN_ID_SCHEMA_COLUMN = new SchemaColumn(MODEL_RUN_ID_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_ARTIFACT_PATH_SCHEMA_COLUMN = new SchemaColumn(MODEL_ARTIFACT_PATH_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_EXPERIMENT_ID_SCHEMA_COLUMN = new SchemaColumn(MODEL_EXPERIMENT_ID_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_MODEL_ID_SCHEMA_COLUMN = new SchemaColumn(MODEL_MODEL_ID_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_MODEL_TYPE_SCHEMA_COLUMN = new SchemaColumn(MODEL_MODEL_TYPE_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_LIFECYCLE_STAGE_SCHEMA_COLUMN = new SchemaColumn(MODEL_LIFECYCLE_STAGE_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_ARTIFACT_LOCATION_SCHEMA_COLUMN = new SchemaColumn(MODEL_ARTIFACT_LOCATION_FIELD, Type.STRING);
    private static final SchemaColumn MODEL_CREATION_TIMESTAMP_COLUMN = new SchemaColumn(MODEL_CREATION_TIMESTAMP_FIELD, Type.BIGINT);
    private static final SchemaColumn MODEL_LAST_UPDATED_TIMESTAMP_COLUMN = new SchemaColumn(MODEL_LAST_UPDATED_TIMESTAMP_FIELD, Type.BIGINT);
    private static final SchemaColumn MODEL_STATUS_COLUMN = new SchemaColumn(MODEL_STATUS_FIELD, Type.STRING);
    /**
     * Binding order for insertModel, which Model.fillInsertStatement follows for both model kinds.
     */
    static final SchemaColumn[] MODELS_COLUMNS = new SchemaColumn[] {
            MODEL_PROJECT_KEY_SCHEMA_COLUMN,
            MODEL_RUN_UUID_SCHEMA_COLUMN,
            MODEL_RUN_ID_SCHEMA_COLUMN,
            MODEL_ARTIFACT_PATH_SCHEMA_COLUMN,
            MODEL_EXPERIMENT_ID_SCHEMA_COLUMN,
            MODEL_MODEL_ID_SCHEMA_COLUMN,
            MODEL_MODEL_TYPE_SCHEMA_COLUMN,
            MODEL_LIFECYCLE_STAGE_SCHEMA_COLUMN,
            MODEL_ARTIFACT_LOCATION_SCHEMA_COLUMN,
            MODEL_CREATION_TIMESTAMP_COLUMN,
            MODEL_LAST_UPDATED_TIMESTAMP_COLUMN,
            MODEL_STATUS_COLUMN
    };
    /**
     * Two uniqueness sets: an artifact path once per run uuid, and a model id once per project.
     */
    static final String[] MODELS_UNIQUE_ARTIFACT_PATH_INDEX_KEYS = {MODEL_PROJECT_KEY_FIELD, MODEL_RUN_UUID_FIELD, MODEL_ARTIFACT_PATH_FIELD};
    static final String[] MODELS_UNIQUE_MODEL_ID_INDEX_KEYS = {MODEL_PROJECT_KEY_FIELD, MODEL_MODEL_ID_FIELD};
    static final String[] MODELS_INDEX_KEYS = {MODEL_PROJECT_KEY_FIELD, MODEL_RUN_UUID_FIELD};

    /**
     * All ten tables handled here; cleanProject deletes the project's rows from each of them.
     */
    public static final List<String> TABLES = ImmutableList.of(EXPERIMENTS_TABLE,
            RUNS_TABLE,
            PARAMETERS_TABLE, METRICS_TABLE, RUN_TAGS_TABLE, EXPERIMENT_TAGS_TABLE, MODELS_TABLE, MODEL_TAGS_TABLE, MODEL_PARAMETERS_TABLE,
            MODEL_METRICS_TABLE);

    // Prepared statements
    private final String insertExperiment =
            InsertQueryBuilder.insertInto(resolveTable(EXPERIMENTS_TABLE)).addColumns(EXPERIMENT_COLUMNS)
                    .toSQL(getDialect());

    /**
     * Binds last update, stage, project key and id in that order, as updateExperimentLifecycle
     * does.
     */
    private final String updateExperimentSetLifecycle = "UPDATE " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " SET " + quote(EXPERIMENT_LAST_UPDATE_FIELD) + "=?, " + quote(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD) + "=?" +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? AND " + quote(EXPERIMENT_ID_FIELD) + "=?"
            ;

    /**
     * Binds last update, new name, project key and id, as updateExperimentSetName does.
     */
    private final String updateExperimentSetName = "UPDATE " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " SET " + quote(EXPERIMENT_LAST_UPDATE_FIELD) + "=?, " + quote(EXPERIMENT_NAME_FIELD) + "=?" +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? AND " + quote(EXPERIMENT_ID_FIELD) + "=?"
            ;

    /**
     * Expects at most one row per project and id; getExperimentOrNull reads only the first.
     */
    private final String getExperiment = "SELECT * FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? AND " + quote(EXPERIMENT_ID_FIELD) + "=?"
            ;

    /**
     * Returns every experiment with the name, active or deleted, in no declared order.
     */
    private final String getExperimentByName = "SELECT * FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? AND " + quote(EXPERIMENT_NAME_FIELD) + "=?"
            ;

    /**
     * Adds per-experiment RUN_COUNT and LAST_RUN through correlated subqueries matched on
     * experiment id and project key; binds the project key, then the LIMIT. LAST_RUN is SQL NULL
     * for an experiment without runs.
     */
    private final String listExperiments = "SELECT *, (SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(EXPERIMENT_ID_FIELD) + "=" + quote(RUN_EXPERIMENT_ID_FIELD)
            + " AND " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + " = " + quote(RUN_PROJECT_KEY_FIELD)
            + ") AS " + quote("RUN_COUNT") + ", (SELECT MAX(" + quote(RUN_START_TIME_FIELD)
            + ") FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(EXPERIMENT_ID_FIELD) + "=" + quote(RUN_EXPERIMENT_ID_FIELD)
            + " AND " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + " = " + quote(RUN_PROJECT_KEY_FIELD)
            + ") AS " + quote("LAST_RUN") +
            " FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=?" +
            " ORDER BY " + quote(EXPERIMENT_CREATION_FIELD) + " DESC LIMIT ?"
            ;

    /**
     * Ids only, newest creation first, so the bulk load keeps that order.
     */
    private final String getProjectExperimentIds = "SELECT " + quote(EXPERIMENT_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? " +
            " ORDER BY " + quote(EXPERIMENT_CREATION_FIELD) + " DESC"
            ;

    /**
     * No WHERE clause: counts experiments of all projects together.
     */
    private final String countAllExperiments = "SELECT COUNT(*) AS " + quote("EXPERIMENT_COUNT") + " FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE);

    /**
     * Unconditional per-project delete used by cleanProject.
     */
    private final String deleteExperimentsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=?"
            ;

    /**
     * Only soft-deleted experiments of the project; a single placeholder, hence the false flag in
     * garbageCollectDB.
     */
    private final String deleteDeletedExperiments = "DELETE FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) +
            " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=?" +
            " AND " + quote(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            ;

    private final String insertRun = InsertQueryBuilder.insertInto(resolveTable(RUNS_TABLE)).addColumns(RUN_COLUMNS)
            .toSQL(getDialect());

    // Returns no row if the run is not found
    private final String getRun = "SELECT * FROM "
            + getQuotedFullResolvedTableName(RUNS_TABLE) + ","
            + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE)
            + " WHERE "
            + quote(RUN_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(RUN_ID_FIELD) + "=?"
            + " AND " + quote(EXPERIMENT_ID_FIELD) + "=" + quote(RUN_EXPERIMENT_ID_FIELD)
            + " AND " + quote(RUN_PROJECT_KEY_FIELD) + "=" + quote(EXPERIMENT_PROJECT_KEY_FIELD)
            ;

    /**
     * Run ids only, newest start first.
     */
    private final String getProjectRunIds = "SELECT " + quote(RUN_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(RUNS_TABLE) +
            " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + "=? " +
            " ORDER BY " + quote(RUN_START_TIME_FIELD) + " DESC"
            ;

    /**
     * Runs inner-joined with their experiment in the same project, so runs without one are left
     * out.
     */
    private final String getRuns = "SELECT * FROM "
            + getQuotedFullResolvedTableName(RUNS_TABLE) + " r "
            + " INNER JOIN " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) + " e "
            + " ON e." + quote(EXPERIMENT_ID_FIELD) + "=r." + quote(RUN_EXPERIMENT_ID_FIELD)
            + " AND e." + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=r." + quote(RUN_PROJECT_KEY_FIELD)
            + " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(RUN_ID_FIELD) + " IN(:list:)"
            + " ORDER BY r." + quote(RUN_START_TIME_FIELD) + " DESC"
            ;

    /**
     * Bulk experiment read over an inlined id list; its ordering is overridden by the caller's id
     * order.
     */
    private final String getExperiments = "SELECT * FROM "
            + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) + " e "
            + " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(EXPERIMENT_ID_FIELD) + " IN(:list:)"
            + " ORDER BY e." + quote(EXPERIMENT_CREATION_FIELD) + " DESC"
            ;

    /**
     * Binds status, end time, project and run id.
     */
    private final String updateRunSetStatusEndTime =
            "UPDATE " + getQuotedFullResolvedTableName(RUNS_TABLE) + " SET " + quote(RUN_STATUS_FIELD) + "=?, "
                    + quote(RUN_END_TIME_FIELD) + "=?  WHERE " + quote(RUN_PROJECT_KEY_FIELD) + "=? AND "
                    + quote(RUN_ID_FIELD) + "=?"
            ;

    /**
     * Binds stage, project and run id; affects this one run only.
     */
    private final String updateRunSetLifecycle =
            "UPDATE " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " SET " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=? "
            + " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(RUN_ID_FIELD) + "=?"
            ;

    /**
     * Per-project delete used by cleanProject.
     */
    private final String deleteRunsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(RUNS_TABLE) +
            " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Garbage-collection step marking every run of a deleted experiment as deleted; binds the
     * project key twice, once for the runs and once for the subquery.
     */
    private final String updateRunSetStatusDeletedForDeletedExperiments =
            "UPDATE " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " SET " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(RUN_EXPERIMENT_ID_FIELD) + " IN (SELECT " + quote(EXPERIMENT_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE)
            + " WHERE " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? "
            + " AND " + quote(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD) + "=" + quoteString("deleted") + ")"
            ;

    /**
     * Removes soft-deleted runs of the project; it runs after every statement whose subquery reads
     * deleted runs.
     */
    private final String deleteDeletedRuns = "DELETE FROM " + getQuotedFullResolvedTableName(RUNS_TABLE) +
            " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + " =?"
            + " AND " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            ;

    /**
     * Applies one stage to all runs of an experiment, used when the experiment is deleted or
     * restored.
     */
    private final String updateExperimentRunsSetLifecycle = "UPDATE " + getQuotedFullResolvedTableName(RUNS_TABLE) +
            " SET " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=?" +
            " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + " =?" +
            " AND " + quote(RUN_EXPERIMENT_ID_FIELD) + " =?"
            ;
    /* PARAMETERS */


    private final String insertParam = InsertQueryBuilder.insertInto(resolveTable(PARAMETERS_TABLE)).addColumns(PARAMETERS_COLUMNS)
            .toSQL(getDialect());

    /**
     * Existence probe behind the write-once rule for run parameters.
     */
    private final String getParam =
            "SELECT * FROM " + getQuotedFullResolvedTableName(PARAMETERS_TABLE) +
                    " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=? " +
                    " AND " + quote(PARAMETER_RUN_ID_FIELD) + "=? " +
                    " AND " + quote(PARAMETER_KEY_FIELD) + "=?"
            ;

    /**
     * Parameters of a single run, unordered.
     */
    private final String getRunParams =
            "SELECT * FROM " + getQuotedFullResolvedTableName(PARAMETERS_TABLE) +
                    " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=? " +
                    " AND " + quote(PARAMETER_RUN_ID_FIELD) + "=?"
            ;

    /**
     * Parameters of many runs through an inlined run id list.
     */
    private final String getRunsParams =
            "SELECT * FROM " + getQuotedFullResolvedTableName(PARAMETERS_TABLE) +
                    " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=?" +
                    " AND " + quote(PARAMETER_RUN_ID_FIELD) + " IN (:list:)"
            ;

    /**
     * Per-project delete used by cleanProject.
     */
    private final String deleteParamsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(PARAMETERS_TABLE) +
            " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Parameters of runs marked deleted in the same project; two placeholders.
     */
    private final String deleteDeletedRunsParams = "DELETE FROM " + getQuotedFullResolvedTableName(PARAMETERS_TABLE)
            + " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(PARAMETER_RUN_ID_FIELD) + " IN (SELECT " + quote(RUN_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(RUN_PROJECT_KEY_FIELD) + "=? )"
            ;

    /* METRICS */

    private final String insertMetric = InsertQueryBuilder.insertInto(resolveTable(METRICS_TABLE)).addColumns(METRICS_COLUMNS)
            .toSQL(getDialect());

    /**
     * Matches all five identity columns; a hit turns the metric write into an update.
     */
    private final String getMetric =
            "SELECT * FROM " + getQuotedFullResolvedTableName(METRICS_TABLE) +
                    " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=? " +
                    " AND " + quote(METRIC_RUN_ID_FIELD) + "=? " +
                    " AND " + quote(METRIC_KEY_FIELD) + "=?" +
                    " AND " + quote(METRIC_STEP_FIELD) + "=?" +
                    " AND " + quote(METRIC_TIMESTAMP_FIELD) + "=?"
            ;

    /**
     * Overwrites only the value; binds value first, then project, run id, key, step and timestamp.
     */
    private final String updateMetric = "UPDATE " + getQuotedFullResolvedTableName(METRICS_TABLE) +
            " SET " + quote(METRIC_VALUE_FIELD) + "=? " +
            " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=? " +
            " AND " + quote(METRIC_RUN_ID_FIELD) + "=? " +
            " AND " + quote(METRIC_KEY_FIELD) + "=?" +
            " AND " + quote(METRIC_STEP_FIELD) + "=?" +
            " AND " + quote(METRIC_TIMESTAMP_FIELD) + "=?"
            ;

    /**
     * Sorted by key then timestamp, so each key's points come out in time order.
     */
    private final String getRunMetrics =
            "SELECT * FROM " + getQuotedFullResolvedTableName(METRICS_TABLE) +
                    " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?" +
                    " AND " + quote(METRIC_RUN_ID_FIELD) + "=?" +
                    " ORDER BY " + quote(METRIC_KEY_FIELD) + ", " + quote(METRIC_TIMESTAMP_FIELD)
            ;

    /**
     * Same sort across many runs; grouping by run afterwards keeps each run's points in this
     * order.
     */
    private final String getRunsMetrics =
            "SELECT * FROM " + getQuotedFullResolvedTableName(METRICS_TABLE) +
                    " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?" +
                    " AND " + quote(METRIC_RUN_ID_FIELD) + " IN (:list:)" +
                    " ORDER BY " + quote(METRIC_KEY_FIELD) + ", " + quote(METRIC_TIMESTAMP_FIELD)
            ;

    /**
     * History of one key sorted by step, with timestamp breaking ties between equal steps.
     */
    private final String getRunMetric =
            "SELECT * FROM " + getQuotedFullResolvedTableName(METRICS_TABLE) +
                    " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?" +
                    " AND " + quote(METRIC_RUN_ID_FIELD) + "=?" +
                    " AND " + quote(METRIC_KEY_FIELD) + "=?" +
                    " ORDER BY " + quote(METRIC_STEP_FIELD) + ", " + quote(METRIC_TIMESTAMP_FIELD)
            ;

    /**
     * Per-project delete used by cleanProject.
     */
    private final String deleteMetricsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(METRICS_TABLE) +
            " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Metrics of runs marked deleted in the same project; two placeholders.
     */
    private final String deleteDeletedRunsMetrics = "DELETE FROM " + getQuotedFullResolvedTableName(METRICS_TABLE)
            + " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(METRIC_RUN_ID_FIELD) + " IN (SELECT " + quote(RUN_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(RUN_PROJECT_KEY_FIELD) + "=? )"
            ;

    /* TAGS */
    private final String insertRunTag = InsertQueryBuilder.insertInto(resolveTable(RUN_TAGS_TABLE)).addColumns(RUN_TAGS_COLUMNS)
            .toSQL(getDialect());

    /**
     * Tag existence probe on project, run id and key.
     */
    private final String getRunTag =
            "SELECT * FROM " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE) +
                    " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=? " +
                    " AND " + quote(TAG_RUN_ID_FIELD) + "=? " +
                    " AND " + quote(TAG_KEY_FIELD) + "=?"
            ;

    /**
     * Replaces a run tag value; binds value, project, run id and key.
     */
    private final String updateRunTag =
            "UPDATE " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE) + " SET " + quote(TAG_VALUE_FIELD) + "=?" +
                    " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
                    " AND " + quote(TAG_RUN_ID_FIELD) + " =?" +
                    " AND " + quote(TAG_KEY_FIELD) + " =?"
            ;

    /**
     * Tags of a single run.
     */
    private final String getRunTags = "SELECT * FROM " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE) +
            " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
            " AND " + quote(TAG_RUN_ID_FIELD) + " =?"
            ;

    /**
     * Tags of many runs through an inlined run id list.
     */
    private final String getRunsTags = "SELECT * FROM " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE) +
            " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
            " AND " + quote(TAG_RUN_ID_FIELD) + " IN (:list:)"
            ;

    /**
     * Experiment tag insert in EXPERIMENT_TAGS_COLUMNS order: project, experiment id, key, value.
     */
    private final String insertExperimentTag = InsertQueryBuilder.insertInto(resolveTable(EXPERIMENT_TAGS_TABLE)).addColumns(EXPERIMENT_TAGS_COLUMNS)
            .toSQL(getDialect());

    /**
     * Experiment tag existence probe on project, experiment id and key.
     */
    private final String getExperimentTag =
            "SELECT * FROM " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE) +
                    " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=? " +
                    " AND " + quote(TAG_EXPERIMENT_ID_FIELD) + "=? " +
                    " AND " + quote(TAG_KEY_FIELD) + "=?"
            ;

    /**
     * Replaces an experiment tag value; binds value, project, experiment id and key.
     */
    private final String updateExperimentTag =
            "UPDATE " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE) + " SET " + quote(TAG_VALUE_FIELD) + "=?" +
                    " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
                    " AND " + quote(TAG_EXPERIMENT_ID_FIELD) + " =?" +
                    " AND " + quote(TAG_KEY_FIELD) + " =?"
            ;

    /**
     * Deletes one experiment tag by project, experiment id and key.
     */
    private final String deleteExperimentTag =
            "DELETE FROM " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE) + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
                    " AND " + quote(TAG_EXPERIMENT_ID_FIELD) + " =?" +
                    " AND " + quote(TAG_KEY_FIELD) + " =?"
            ;

    /**
     * Tags of a single experiment.
     */
    private final String getExperimentTags = "SELECT * FROM " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE) +
            " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
            " AND " + quote(TAG_EXPERIMENT_ID_FIELD) + " =?"
            ;

    /**
     * Tags of many experiments through an inlined id list.
     */
    private final String getExperimentsTags = "SELECT * FROM " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE) +
            " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?" +
            " AND " + quote(TAG_EXPERIMENT_ID_FIELD) + " IN (:list:)"
            ;

    /**
     * Deletes one run tag by project, run id and key.
     */
    private final String deleteRunTag = "DELETE FROM " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?"
            + " AND " + quote(TAG_RUN_ID_FIELD) + " =?"
            + " AND " + quote(TAG_KEY_FIELD) + " =?";

    /**
     * Per-project delete of run tags used by cleanProject.
     */
    private final String deleteTagsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Per-project delete of experiment tags used by cleanProject.
     */
    private final String deleteExperimentsTagsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Tags of runs marked deleted in the same project; two placeholders.
     */
    private final String deleteDeletedRunsTags = "DELETE FROM " + getQuotedFullResolvedTableName(RUN_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(TAG_RUN_ID_FIELD) + " IN (SELECT " + quote(RUN_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(RUN_PROJECT_KEY_FIELD) + "=? )"
            ;

    /**
     * Tags of experiments marked deleted in the same project; two placeholders.
     */
    private final String deleteDeletedExperimentsTags = "DELETE FROM " + getQuotedFullResolvedTableName(EXPERIMENT_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(TAG_EXPERIMENT_ID_FIELD) + " IN (SELECT " + quote(EXPERIMENT_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE)
            + " WHERE " + quote(EXPERIMENT_LIFE_CYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=? )"
            ;

    // MODELS
    private final String insertModel =
            InsertQueryBuilder.insertInto(resolveTable(MODELS_TABLE)).addColumns(MODELS_COLUMNS).toSQL(getDialect());

    /**
     * Models of both kinds for many runs at once, matched on run id.
     */
    private final String listRunsModels = "SELECT * FROM " + getQuotedFullResolvedTableName(MODELS_TABLE) +
            " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?" +
            " AND " + quote(MODEL_RUN_ID_FIELD) + " IN (:list:)"
            ;

    /**
     * Looks up by run id rather than run uuid; createRun stores the same value in both.
     */
    private final String getModelByRunAndArtifactPath = "SELECT * FROM " + getQuotedFullResolvedTableName(MODELS_TABLE) +
            " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?" +
            " AND (" + quote(MODEL_RUN_ID_FIELD) + "=?" +
            " AND " + quote(MODEL_ARTIFACT_PATH_FIELD) + "=?)"
            ;

    /**
     * Per-project delete of models used by cleanProject.
     */
    private final String deleteModelsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(MODELS_TABLE) +
            " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Models of deleted runs, removed whatever their own stage; two placeholders, and it must run
     * before the runs are deleted.
     */
    private final String deleteDeletedModels = "DELETE FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(MODEL_RUN_ID_FIELD) + " IN (SELECT " + quote(RUN_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(RUN_PROJECT_KEY_FIELD) + "=? )"
            ;

    /**
     * Updates a logged model by model id: stage, last-updated time and status, then project and
     * model id.
     */
    private final String updateLoggedModel =
            "UPDATE " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " SET " + quote(MODEL_LIFECYCLE_STAGE_FIELD) + "=?, "
            + quote(MODEL_LAST_UPDATED_TIMESTAMP_FIELD) + "=?, "
            + quote(MODEL_STATUS_FIELD) + "=? "
            + " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(MODEL_MODEL_ID_FIELD) + "=?"
            ;

    /**
     * Artifact paths of all models in the project.
     */
    private final String getModelNames = "SELECT " + quote(MODEL_ARTIFACT_PATH_FIELD)
            + " FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?"
            ;

    /**
     * Models whose own stage is deleted, set directly or by the propagation step; it runs last in
     * garbage collection.
     */
    private final String deleteDeletedLoggedModels = "DELETE FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + " =?"
            + " AND " + quote(MODEL_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            ;

    /**
     * Alias r here denotes the models table; the join requires the model's experiment to exist in
     * the same project.
     */
    private final String getLoggedModels =
            "SELECT * FROM "
            + getQuotedFullResolvedTableName(MODELS_TABLE) + " r "
            + " INNER JOIN " + getQuotedFullResolvedTableName(EXPERIMENTS_TABLE) + " e "
            + " ON e." + quote(EXPERIMENT_ID_FIELD) + "=r." + quote(MODEL_EXPERIMENT_ID_FIELD)
            + " AND e." + quote(EXPERIMENT_PROJECT_KEY_FIELD) + "=r." + quote(MODEL_PROJECT_KEY_FIELD)
            + " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(MODEL_MODEL_ID_FIELD) + " IN(:list:)"
            ;

    /**
     * Every model row of the project; the caller splits them by kind.
     */
    private final String getProjectModels = "SELECT * FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " WHERE " + quote(MODEL_PROJECT_KEY_FIELD) + "=?"
            ;

    /**
     * Marks as deleted only rows with a non-null, non-empty model id whose run is deleted; legacy
     * rows of those runs stay unmarked here but are removed anyway by deleteDeletedModels.
     */
    private final String updateLoggedModelsSetStatusDeletedForDeletedRuns =
            "UPDATE " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " SET " + quote(MODEL_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " WHERE " + quote(MODEL_MODEL_ID_FIELD) + " IS NOT NULL AND " + quote(MODEL_MODEL_ID_FIELD) + " != ''"
            + " AND " + quote(MODEL_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(MODEL_RUN_ID_FIELD) + " IN (SELECT " + quote(RUN_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(RUNS_TABLE)
            + " WHERE " + quote(RUN_PROJECT_KEY_FIELD) + "=? "
            + " AND " + quote(RUN_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted") + ")"
            ;


    // MODEL_TAGS
    private final String insertModelTag = InsertQueryBuilder.insertInto(resolveTable(MODEL_TAGS_TABLE)).addColumns(MODEL_TAGS_COLUMNS)
            .toSQL(getDialect());

    /**
     * Replaces a model tag value; binds value, project, model id and key.
     */
    private final String updateModelTag =
            "UPDATE " + getQuotedFullResolvedTableName(MODEL_TAGS_TABLE)
            + " SET " + quote(TAG_VALUE_FIELD) + "=?"
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(TAG_MODEL_ID_FIELD) + "=?"
            + " AND " + quote(TAG_KEY_FIELD) + "=?"
            ;

    /**
     * Finds which of the given keys a model already has; the key list is inlined, and project and
     * model id are bound.
     */
    private final String getModelTags =
            "SELECT * FROM " + getQuotedFullResolvedTableName(MODEL_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(TAG_MODEL_ID_FIELD) + "=?"
            + " AND " + quote(TAG_KEY_FIELD) + " IN(:list:)"
            ;

    /**
     * Tags of many models through an inlined model id list.
     */
    private final String getModelTagsByModelId =
            "SELECT * FROM " + getQuotedFullResolvedTableName(MODEL_TAGS_TABLE)
                    + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=?"
                    + " AND " + quote(TAG_MODEL_ID_FIELD) + " IN(:list:)"
                    ;

    /**
     * Deletes one model tag by project, model id and key.
     */
    private final String deleteModelTag = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?"
            + " AND " + quote(TAG_MODEL_ID_FIELD) + "=?"
            + " AND " + quote(TAG_KEY_FIELD) + "=?"
            ;

    /**
     * Per-project delete of model tags used by cleanProject.
     */
    private final String deleteModelTagsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Tags of models whose stage is deleted; must run while those model rows still exist.
     */
    private final String deleteDeletedModelTags = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_TAGS_TABLE)
            + " WHERE " + quote(TAG_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(TAG_MODEL_ID_FIELD) + " IN (SELECT " + quote(MODEL_MODEL_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " WHERE " + quote(MODEL_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(MODEL_PROJECT_KEY_FIELD) + "=? )"
            ;

    // MODEL_PARAMETERS
    private final String insertModelParam = InsertQueryBuilder.insertInto(resolveTable(MODEL_PARAMETERS_TABLE)).addColumns(MODEL_PARAMETERS_COLUMNS)
            .toSQL(getDialect());

    /**
     * Finds which of the given parameter keys a model already has, for the write-once check.
     */
    private final String getModelParams =
            "SELECT * FROM " + getQuotedFullResolvedTableName(MODEL_PARAMETERS_TABLE)
            + " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(PARAMETER_MODEL_ID_FIELD) + "=?"
            + " AND " + quote(PARAMETER_KEY_FIELD) + " IN(:list:)"
            ;

    /**
     * Parameters of many models through an inlined model id list.
     */
    private final String getModelParamsByModelId =
            "SELECT * FROM " + getQuotedFullResolvedTableName(MODEL_PARAMETERS_TABLE)
                    + " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=?"
                    + " AND " + quote(PARAMETER_MODEL_ID_FIELD) + " IN(:list:)"
                    ;

    /**
     * Per-project delete of model parameters used by cleanProject.
     */
    private final String deleteModelParamsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_PARAMETERS_TABLE)
            + " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + " =?"
            ;

    /**
     * Parameters of models whose stage is deleted; must run while those model rows still exist.
     */
    private final String deleteDeletedModelParams = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_PARAMETERS_TABLE)
            + " WHERE " + quote(PARAMETER_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(PARAMETER_MODEL_ID_FIELD) + " IN (SELECT " + quote(MODEL_MODEL_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
            + " WHERE " + quote(MODEL_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
            + " AND " + quote(MODEL_PROJECT_KEY_FIELD) + "=? )"
            ;

    // MODEL_METRICS
    private final String insertModelMetric = InsertQueryBuilder.insertInto(resolveTable(MODEL_METRICS_TABLE)).addColumns(MODEL_METRICS_COLUMNS)
        .toSQL(getDialect());

    /**
     * Stored metrics of one model for the given keys, compared against incoming metrics before
     * insert.
     */
    private final String getModelMetrics =
        "SELECT * FROM " + getQuotedFullResolvedTableName(MODEL_METRICS_TABLE)
            + " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(METRIC_MODEL_ID_FIELD) + "=?"
            + " AND " + quote(METRIC_KEY_FIELD) + " IN(:list:)"
            ;

    /**
     * Metrics of many models through an inlined model id list.
     */
    private final String getModelMetricsByModelId =
        "SELECT * FROM " + getQuotedFullResolvedTableName(MODEL_METRICS_TABLE)
            + " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?"
            + " AND " + quote(METRIC_MODEL_ID_FIELD) + " IN(:list:)"
            ;

    /**
     * Per-project delete of model metrics used by cleanProject.
     */
    private final String deleteModelMetricsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_METRICS_TABLE)
        + " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?"
        ;

    /**
     * Metrics of models whose stage is deleted; must run while those model rows still exist.
     */
    private final String deleteDeletedModelMetrics = "DELETE FROM " + getQuotedFullResolvedTableName(MODEL_METRICS_TABLE)
        + " WHERE " + quote(METRIC_PROJECT_KEY_FIELD) + "=?"
        + " AND " + quote(METRIC_MODEL_ID_FIELD) + " IN (SELECT " + quote(MODEL_MODEL_ID_FIELD) + " FROM " + getQuotedFullResolvedTableName(MODELS_TABLE)
        + " WHERE " + quote(MODEL_LIFECYCLE_STAGE_FIELD) + "=" + quoteString("deleted")
        + " AND " + quote(MODEL_PROJECT_KEY_FIELD) + "=? )"
        ;
}
