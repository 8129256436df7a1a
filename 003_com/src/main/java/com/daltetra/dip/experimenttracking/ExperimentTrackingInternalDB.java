/*
 * Creates the experiment-tracking tables and upgrades older layouts to the current one when the
 * Spring service starts. init calls the inherited create(), and initDB overrides a hook that
 * receives the stored schema version and an open connection. The version branches are not
 * exclusive and run top to bottom. A fresh database (version 0) gets every table and index and
 * then the experiment name index. Version 1 moves its JSON tags into a table, then gets the model
 * columns and tables, then the name index. Version 2 gets the model step and the name index, and
 * version 3 only the name index.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ExperimentTrackingInternalDB extends ExperimentTrackingInternalDBNoCreate {

    /**
     * Runs once after Spring has built the bean, so the schema is ready before any other method of
     * the service is used.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        // Version 0 means no schema exists yet, so this builds all ten tables directly in their
        // current shape, each with at least one unique index. The version 1 and 2 branches below
        // exclude 0 so these tables are not created twice, but the `<= 3` branch still runs
        // afterwards.
        if (currentSchemaVersion == 0) {
            try (Statement st = conn.createStatement()) {
                createTable("EXPERIMENTS", EXPERIMENT_COLUMNS, null, st);
                createAnonymousUniqueIndex("EXPERIMENTS", EXPERIMENTS_INDEX_KEYS, st);
                createTable("RUNS", RUN_COLUMNS, null, st);
                createAnonymousUniqueIndex("RUNS", RUNS_INDEX_KEYS, st);
                createTable("PARAMETERS", PARAMETERS_COLUMNS, null, st);
                createAnonymousUniqueIndex("PARAMETERS", PARAMETERS_INDEX_KEYS, st);
                createTable("METRICS", METRICS_COLUMNS, null, st);
                createAnonymousUniqueIndex("METRICS", METRICS_INDEX_KEYS, st);
                createTable("RUN_TAGS", RUN_TAGS_COLUMNS, null, st);
                createAnonymousUniqueIndex("RUN_TAGS", RUN_TAGS_INDEX_KEYS, st);
                createTable("MODELS", MODELS_COLUMNS, null, st);
                // MODELS gets a plain index plus two unique ones, one over the artifact-path keys
                // and one over the model-id keys.
                createAnonymousIndex("MODELS", MODELS_INDEX_KEYS, st);
                createAnonymousUniqueIndex("MODELS", MODELS_UNIQUE_ARTIFACT_PATH_INDEX_KEYS, st);
                createAnonymousUniqueIndex("MODELS", MODELS_UNIQUE_MODEL_ID_INDEX_KEYS, st);
                createTable("EXP_TAGS", EXPERIMENT_TAGS_COLUMNS, null, st);
                createAnonymousUniqueIndex("EXP_TAGS", EXPERIMENT_TAGS_INDEX_KEYS, st);
                createTable("MODEL_TAGS", MODEL_TAGS_COLUMNS, null, st);
                createAnonymousUniqueIndex("MODEL_TAGS", MODEL_TAGS_INDEX_KEYS, st);
                createTable("MODEL_PARAMETERS", MODEL_PARAMETERS_COLUMNS, null, st);
                createAnonymousUniqueIndex("MODEL_PARAMETERS", MODEL_PARAMETERS_INDEX_KEYS, st);
                createTable("MODEL_METRICS", MODEL_METRICS_COLUMNS, null, st);
                createAnonymousUniqueIndex("MODEL_METRICS", MODEL_METRICS_INDEX_KEYS, st);
            }
        }
        // At version 1, experiment tags are a JSON array in the EXPERIMENTS.EXP_TAGS column. They
        // are copied into rows of the new EXP_TAGS table, and only then is the column dropped, so
        // a failed copy never loses data.
        if (currentSchemaVersion == 1) {
            try (Statement st = conn.createStatement()) {
                createTable("EXP_TAGS", EXPERIMENT_TAGS_COLUMNS, null, st);
                createAnonymousUniqueIndex("EXP_TAGS", EXPERIMENT_TAGS_INDEX_KEYS, st);
                // filling the new table
                st.execute("SELECT " + quote("EXP_PROJECT_KEY") + ", " + quote("EXP_ID") + ", " + quote("EXP_TAGS") + " FROM" + " "
                        + getQuotedFullResolvedTableName("EXPERIMENTS"));
                // execute returns a boolean, so the rows are fetched separately; a null result set
                // just means no rows to migrate.
                ResultSet rs = st.getResultSet();
                if (rs != null) {
                    while (rs.next()) {
                        String tags = rs.getString("EXP_TAGS");
                        // Rows with a null or empty tag column are skipped; a stored array of two
                        // tags produces two calls to insertUpdateExperimentTag for that
                        // experiment.
                        if (!StringUtils.isEmpty(tags)) {
                            List<ExperimentTag> tagsList = JSON.parse(tags, new TypeToken<ArrayList<ExperimentTag>>() {
                            });
                            // The lambda cannot throw the checked SQLException, so it is wrapped
                            // in a RuntimeException, which stops the migration before the column
                            // drop below.
                            tagsList.forEach(tag -> {
                                try {
                                    // Reads the project key and experiment id from the current row
                                    // of rs; the outer loop has not advanced yet, so every tag in
                                    // the list gets the same experiment.
                                    insertUpdateExperimentTag(conn, rs.getString("EXP_PROJECT_KEY"), rs.getString("EXP_ID"), tag.key,
                                            tag.value);
                                } catch (SQLException e) {
                                    throw new RuntimeException("Unable to fill the newly created table " + getQuotedFullResolvedTableName("EXP_TAGS"), e);
                                }
                            });
                        }
                    }
                }
                // Dropped only after every row has been copied, since the data exists nowhere
                // else.
                st.execute("ALTER TABLE" + " " + getQuotedFullResolvedTableName("EXPERIMENTS") + " " + "DROP COLUMN" + " " + quote("EXP_TAGS"));
            }
        }
        // Versions 1 and 2 both lack the model-id columns and the three per-model tables. For
        // version 1 this runs after the tag migration above. The columns are added without
        // defaults, so existing rows keep a null MODEL_MODEL_ID, which LoggedModel.isLoggedModel
        // reads as a legacy row.
        if (currentSchemaVersion == 2 || currentSchemaVersion == 1) {
            try (Statement st = conn.createStatement()) {
                String tableName = getQuotedFullResolvedTableName("MODELS");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_MODEL_ID") + " VARCHAR");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_MODEL_TYPE") + " VARCHAR");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_EXPERIMENT_ID") + " VARCHAR");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_LIFECYCLE_STAGE") + " VARCHAR");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_ARTIFACT_LOCATION") + " VARCHAR");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_CREATION_TIMESTAMP") + " BIGINT");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_LAST_UPDATED_TIMESTAMP") + " BIGINT");
                st.execute("ALTER TABLE" + " " + tableName + " " + "ADD COLUMN" + " " + quote("MODEL_STATUS") + " VARCHAR");

                // The unique model-id index can only be created once the MODEL_MODEL_ID column
                // above exists.
                createAnonymousUniqueIndex("MODELS", MODELS_UNIQUE_MODEL_ID_INDEX_KEYS, st);

                createTable("MODEL_TAGS", MODEL_TAGS_COLUMNS, null, st);
                createAnonymousUniqueIndex("MODEL_TAGS", MODEL_TAGS_INDEX_KEYS, st);
                createTable("MODEL_PARAMETERS", MODEL_PARAMETERS_COLUMNS, null, st);
                createAnonymousUniqueIndex("MODEL_PARAMETERS", MODEL_PARAMETERS_INDEX_KEYS, st);
                createTable("MODEL_METRICS", MODEL_METRICS_COLUMNS, null, st);
                createAnonymousUniqueIndex("MODEL_METRICS", MODEL_METRICS_INDEX_KEYS, st);
            }
        }
        // Covers every version from 0 to 3, including a fresh install, and adds a non-unique index
        // on project key plus experiment name.
        if (currentSchemaVersion <=3) {
            try (Statement statement = conn.createStatement()) {
                createAnonymousIndex("EXPERIMENTS", new String[]{ "EXP_PROJECT_KEY", "EXP_NAME"}, statement);
            }
        }
    }
}
