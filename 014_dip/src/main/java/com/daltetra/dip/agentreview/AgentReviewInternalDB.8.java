package com.daltetra.dip.agentreview;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.google.common.base.Preconditions;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

/**
 * Stores agent review trait overrides, trait definitions and trait outcomes in internal database
 * tables. Every SQL string is built once, when the service is constructed. Column names are quoted
 * and values are always bound as parameters.
 */
@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {
    private final String getTraitOverride = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OVERRIDE") + " WHERE " +
            quote("TRAIT_OVERRIDE__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_OVERRIDE__ID") + "=?";
    private final String insertTraitOverride = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"))
            .addColumns(TraitOverrideTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String deleteTraitOverride = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"))
            .withParameterizedEqualWheres("TRAIT_OVERRIDE__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OVERRIDE__ID")
            .toSql(getDialect());

    /**
     * Takes the agent review id and run id from the stored result rather than from the caller's
     * object. The caller's object is filled in place with the generated id and audit fields.
     */
    public void createTraitOverride(String userLogin, AgentReviewTraitOverride traitOverride) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            AgentReviewResult result = getMandatoryResult(conn, traitOverride.projectKey, traitOverride.resultId);

            long timeMillis = System.currentTimeMillis();
            String traitOverrideId = generateId();
            traitOverride.id = traitOverrideId;
            traitOverride.agentReviewId = result.agentReviewId;
            traitOverride.runId = result.runId;
            traitOverride.createdBy = userLogin;
            traitOverride.creationTimestamp = timeMillis;
            traitOverride.lastModifiedBy = userLogin;

            // The bind order below must follow the column order given to the insert builder,
            // because parameters are positional. It binds 11 values: id, project key, review id,
            // run id, result id, trait id, creator, like, creation time, last modifier, last
            // modified time.
            PreparedStatement ps = getPreparedStatement(conn, insertTraitOverride);
            int i = 0;
            ps.setString(++i, traitOverrideId);
            ps.setString(++i, traitOverride.projectKey);
            ps.setString(++i, result.agentReviewId);
            ps.setString(++i, result.runId);
            ps.setString(++i, result.id);
            ps.setString(++i, traitOverride.traitId);
            ps.setString(++i, userLogin);
            ps.setBoolean(++i, traitOverride.like);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, userLogin);
            // The last modified timestamp stays SQL NULL until the first update. readTraitOverride
            // reads that NULL back as 0, because getLong returns 0 for SQL NULL.
            ps.setNull(++i, Types.BIGINT);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Only the creator may update an override, and only the like flag and the modification audit
     * fields change. Project key and id are required, and they select the row.
     */
    public AgentReviewTraitOverride updateTraitOverride(String userLogin, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.projectKey),
                "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideToUpdate.id),
                "Run id can not be empty");

        try (DSSDBConnection conn = acquireConnection()) {
            // check existence of trait override to update
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, traitOverrideToUpdate);

            // check authorization
            if (traitOverride.createdBy == null || !traitOverride.createdBy.equals(userLogin)) {
                // A stored override with no creator can never be updated, because the null check
                // rejects every user.
                throw new IllegalArgumentException("Only the author of the traitOverride can update it");
            }

            long timeMillis = System.currentTimeMillis();

            // Binds the three SET values first (like, modifier, time), then the WHERE values
            // (project key, id).
            PreparedStatement ps = getPreparedStatement(conn, updateTraitOverride);
            int i = 0;
            // setObject with Types.BOOLEAN lets a null like be written as SQL NULL.
            ps.setObject(++i, traitOverrideToUpdate.like, Types.BOOLEAN);
            ps.setString(++i, userLogin);
            ps.setLong(++i, timeMillis);
            ps.setString(++i, traitOverrideToUpdate.projectKey);
            ps.setString(++i, traitOverrideToUpdate.id);
            ps.execute();

            // The returned object is the row read before the update with the new values applied in
            // memory. It is not read again from the database.
            traitOverride.like = traitOverrideToUpdate.like;
            traitOverride.lastModifiedBy = userLogin;
            traitOverride.lastModifiedTimestamp = timeMillis;

            conn.commit();
            return traitOverride;
        }
    }

    public AgentReviewTraitOverride getTraitOverride(String projectKey, String traitOverrideId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideId), "TraitOverride ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getTraitOverride(conn, projectKey, traitOverrideId);
        }
    }

    /**
     * Throws InvalidParameterException when no override matches the project key and id. It never
     * returns null.
     */
    private @NonNull AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, traitOverrideToUpdate.projectKey, traitOverrideToUpdate.id);
        if (traitOverride == null) {
            throw new InvalidParameterException("TraitOverride %s of project %s does not exist".formatted(traitOverrideToUpdate.id, traitOverrideToUpdate.projectKey));
        }
        return traitOverride;
    }

    /**
     * Only the creator may delete an override. Returns the override as it was read before the
     * delete.
     */
    public AgentReviewTraitOverride deleteTraitOverride(String userLogin, String projectKey, String traitOverrideId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            // check existence of traitOverride to delete
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, projectKey, traitOverrideId);

            // check authorization
            if (traitOverride.createdBy == null || !traitOverride.createdBy.equals(userLogin)) {
                // As with update, a stored override with no creator can never be deleted.
                throw new IllegalArgumentException("Only the author of the traitOverride can delete it");
            }

            PreparedStatement psTraitOverrides = getPreparedStatement(conn, deleteTraitOverride);
            // Parameter positions follow the order of the withParameterizedEqualWheres calls:
            // project key first, then id.
            psTraitOverrides.setString(1, projectKey);
            psTraitOverrides.setString(2, traitOverrideId);
            psTraitOverrides.execute();
            conn.commit();

            return traitOverride;
        }
    }

    /**
     * Returns null when no row matches. Only the first row is read.
     */
    private AgentReviewTraitOverride getTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTraitOverride);
        ps.setString(1, projectKey);
        ps.setString(2, traitOverrideId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                AgentReviewTraitOverride traitOverride = readTraitOverride(rs);
                return traitOverride;
            }
            return null;
        }
    }

    private @NonNull AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, projectKey, traitOverrideId);
        if (traitOverride == null) {
            throw new InvalidParameterException("Trait override %s of project %s does not exist".formatted(traitOverrideId, projectKey));
        }
        return traitOverride;
    }

    /**
     * Columns are read by name, so their order in the SELECT * result does not matter.
     */
    private AgentReviewTraitOverride readTraitOverride(ResultSet rs) throws SQLException {
        AgentReviewTraitOverride traitOverride = new AgentReviewTraitOverride();
        traitOverride.id = rs.getString("TRAIT_OVERRIDE__ID");
        traitOverride.projectKey = rs.getString("TRAIT_OVERRIDE__PROJECT_KEY");
        traitOverride.agentReviewId = rs.getString("TRAIT_OVERRIDE__AGENT_REVIEW_ID");
        traitOverride.resultId = rs.getString("TRAIT_OVERRIDE__RESULT_ID");
        traitOverride.traitId = rs.getString("TRAIT_OVERRIDE__TRAIT_ID");
        traitOverride.runId = rs.getString("TRAIT_OVERRIDE__RUN_ID");
        traitOverride.createdBy = rs.getString("TRAIT_OVERRIDE__CREATED_BY");
        // Read as a Boolean object so that a NULL like stays null instead of becoming false.
        traitOverride.like = rs.getObject("TRAIT_OVERRIDE__LIKE", Boolean.class);
        traitOverride.creationTimestamp = rs.getLong("TRAIT_OVERRIDE__CREATION_TIMESTAMP");
        traitOverride.lastModifiedBy = rs.getString("TRAIT_OVERRIDE__LAST_MODIFIED_BY");
        // Gives 0 for an override that has never been updated.
        traitOverride.lastModifiedTimestamp = rs.getLong("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP");
        return traitOverride;
    }

    private static class TraitDefinitionTable {
        static final String NAME = "AGENT_REVIEW_TRAIT_DEFINITION";
        static final String PROJECT_KEY = "TRAIT_DEFINITION__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TRAIT_DEFINITION__AGENT_REVIEW_ID";
        static final String RUN_ID = "TRAIT_DEFINITION__RUN_ID";
        static final String TRAIT_ID = "TRAIT_DEFINITION__TRAIT_ID";
        static final String TRAIT_NAME = "TRAIT_DEFINITION__TRAIT_NAME";
        static final String TRAIT_DESCRIPTION = "TRAIT_DEFINITION__TRAIT_DESCRIPTION";
        static final String TRAIT_CRITERIA = "TRAIT_DEFINITION__TRAIT_CRITERIA";
        static final String TRAIT_LLM_ID = "TRAIT_DEFINITION__TRAIT_LLM_ID";
        static final String NEEDS_REFERENCE = "TRAIT_DEFINITION__NEEDS_REFERENCE";
        static final String NEEDS_EXPECTATIONS = "TRAIT_DEFINITION__NEEDS_EXPECTATIONS";
        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(TRAIT_NAME, Type.STRING), new SchemaColumn(TRAIT_DESCRIPTION, Type.STRING),
                new SchemaColumn(TRAIT_CRITERIA, Type.STRING), new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(NEEDS_REFERENCE, Type.BOOLEAN),
                new SchemaColumn(NEEDS_EXPECTATIONS, Type.BOOLEAN)};
        /**
         * Run id comes before project key in this key list.
         */
        static final String[] RUN_INDEX_KEYS = {RUN_ID, PROJECT_KEY};
    }

    private final String insertTraitDefinition = InsertQueryBuilder.insertInto(resolveTable(TraitDefinitionTable.NAME))
        .addColumns(TraitDefinitionTable.TABLE_COLUMNS).toSQL(getDialect());
    private final String getTraitDefinition = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitDefinitionTable.NAME) + " WHERE " +
            quote(TraitDefinitionTable.PROJECT_KEY) + "=? AND " +
            quote(TraitDefinitionTable.AGENT_REVIEW_ID) + "=? AND " +
            quote(TraitDefinitionTable.RUN_ID) + "=? AND " +
            quote(TraitDefinitionTable.TRAIT_ID) + "=?";
    private final String listTraitDefinitionsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitDefinitionTable.NAME) + " WHERE " +
            quote(TraitDefinitionTable.PROJECT_KEY) + "=? AND " +
            quote(TraitDefinitionTable.AGENT_REVIEW_ID) + "=? AND " +
            quote(TraitDefinitionTable.RUN_ID) + "=?";
    private final String listTraitDefinitionsForAgentReview = "SELECT * FROM " + getQuotedFullResolvedTableName(TraitDefinitionTable.NAME) + " WHERE " +
            quote(TraitDefinitionTable.PROJECT_KEY) + "=? AND " +
            quote(TraitDefinitionTable.AGENT_REVIEW_ID) + "=?";
    private final String deleteTraitDefinitionsForReview = DeleteQueryBuilder.deleteFrom(resolveTable(TraitDefinitionTable.NAME))
            .withParameterizedEqualWheres(TraitDefinitionTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitDefinitionTable.AGENT_REVIEW_ID)
            .toSql(getDialect());
    private final String deleteTraitDefinitionForRun = DeleteQueryBuilder.deleteFrom(resolveTable(TraitDefinitionTable.NAME))
            .withParameterizedEqualWheres(TraitDefinitionTable.PROJECT_KEY)
            .withParameterizedEqualWheres(TraitDefinitionTable.AGENT_REVIEW_ID)
            .withParameterizedEqualWheres(TraitDefinitionTable.RUN_ID)
            .toSql(getDialect());

    /**
     * All definitions are inserted on one connection and committed together at the end. An empty
     * list inserts nothing and still commits.
     */
    public void createTraitDefinitions(String projectKey, String agentReviewId, String runId, List<AgentReviewTrait> traitDefinitions) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTrait traitDefinition : traitDefinitions) {
                // Parameters follow the order of TraitDefinitionTable.TABLE_COLUMNS. Moving a
                // column in that array means moving its setter here too.
                PreparedStatement ps = getPreparedStatement(conn, insertTraitDefinition);
                int i = 0;
                ps.setString(++i, projectKey);
                ps.setString(++i, agentReviewId);
                ps.setString(++i, runId);
                ps.setString(++i, traitDefinition.id);
                ps.setString(++i, traitDefinition.name);
                ps.setString(++i, traitDefinition.description);
                ps.setString(++i, traitDefinition.criteria);
                ps.setString(++i, traitDefinition.llmId);
                ps.setBoolean(++i, traitDefinition.needsReference);
                ps.setBoolean(++i, traitDefinition.needsExpectations);
                ps.execute();
            }
            conn.commit();
        }
    }

    /**
     * Uses the caller's connection and does not commit. Returns null when the trait is not defined
     * for that run. The lookup key has four parts: project, review, run and trait.
     */
    public AgentReviewTrait getTraitDefinition(DSSDBConnection conn, String projectKey, String agentReviewId, String runId, String traitId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTraitDefinition);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.setString(3, runId);
        ps.setString(4, traitId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            if (rs.next()) {
                return readTraitDefinition(rs);
            }
            return null;
        }
    }

    /**
     * Only checks that the trait exists and throws InvalidParameterException if it does not. The
     * trait itself is not returned.
     */
    private void getMandatoryTraitDefinition(DSSDBConnection conn,
                                             String traitId,
                                             AgentReviewExecutionResult executionResult) throws SQLException {
        AgentReviewTrait trait = getTraitDefinition(conn, executionResult.projectKey, executionResult.agentReviewId, executionResult.runId, traitId);
        if (trait == null) {
            throw new InvalidParameterException("Trait with id %s does not exist for run %s in agent review %s of project %s".formatted(
                    traitId, executionResult.runId, executionResult.agentReviewId, executionResult.projectKey));
        }
    }

    /**
     * Groups every definition of the review by run id. A run with no definitions gets no key, and
     * a review with none gives an empty map. The query has no ORDER BY, so list order follows
     * whatever order the database returns.
     */
    public Map<String, List<AgentReviewTrait>> listTraitDefinitionPerRun(DSSDBConnection conn, String projectKey, String agentReviewId) throws SQLException {
        Map<String, List<AgentReviewTrait>> ret = new HashMap<>();
        PreparedStatement ps = getPreparedStatement(conn, listTraitDefinitionsForAgentReview);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                String runId = rs.getString(TraitDefinitionTable.RUN_ID);
                ret.computeIfAbsent(runId, k -> new ArrayList<>()).add(readTraitDefinition(rs));
            }
        }
        return ret;
    }

    public List<AgentReviewTrait> listTraitDefinitions(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            return listTraitDefinitions(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Returns an empty list when the run has no definitions. The list is in database return order.
     */
    public List<AgentReviewTrait> listTraitDefinitions(DSSDBConnection conn, String projectKey, String agentReviewId, String runId) throws SQLException {
        List<AgentReviewTrait> ret = new ArrayList<>();
        PreparedStatement ps = getPreparedStatement(conn, listTraitDefinitionsForRun);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.setString(3, runId);
        ps.execute();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                ret.add(readTraitDefinition(rs));
            }
        }
        return ret;
    }

    /**
     * Project key, review id and run id are not copied onto the trait. A NULL in a boolean column
     * reads as false, since getBoolean returns false for SQL NULL.
     */
    private AgentReviewTrait readTraitDefinition(ResultSet rs) throws SQLException {
        AgentReviewTrait trait = new AgentReviewTrait();
        trait.id = rs.getString(TraitDefinitionTable.TRAIT_ID);
        trait.name = rs.getString(TraitDefinitionTable.TRAIT_NAME);
        trait.description = rs.getString(TraitDefinitionTable.TRAIT_DESCRIPTION);
        trait.llmId = rs.getString(TraitDefinitionTable.TRAIT_LLM_ID);
        trait.criteria = rs.getString(TraitDefinitionTable.TRAIT_CRITERIA);
        trait.needsReference = rs.getBoolean(TraitDefinitionTable.NEEDS_REFERENCE);
        trait.needsExpectations = rs.getBoolean(TraitDefinitionTable.NEEDS_EXPECTATIONS);
        return trait;
    }

    private static class TraitOutcomeTable {
        static final String NAME = "AGENT_REVIEW_TRAIT_OUTCOME";
        static final String ID = "TRAIT_OUTCOME__ID";
        static final String PROJECT_KEY = "TRAIT_OUTCOME__PROJECT_KEY";
        static final String AGENT_REVIEW_ID = "TRAIT_OUTCOME__AGENT_REVIEW_ID";
        static final String RUN_ID = "TRAIT_OUTCOME__RUN_ID";
        static final String RESULT_ID = "TRAIT_OUTCOME__RESULT_ID";
        static final String EXECUTION_RESULT_ID = "TRAIT_OUTCOME__EXECUTION_RESULT_ID";
        static final String TRAIT_ID = "TRAIT_OUTCOME__TRAIT_ID";
        static final String TRAIT_LLM_ID = "TRAIT_OUTCOME__TRAIT_LLM_ID";
        static final String OUTCOME = "TRAIT_OUTCOME__OUTCOME";
        static final String JUSTIFICATION = "TRAIT_OUTCOME__JUSTIFICATION";
        static final String SKIP_REASON = "TRAIT_OUTCOME__SKIP_REASON";

        /**
         * Insert parameters for outcomes must follow this column order.
         */
        static final SchemaColumn[] TABLE_COLUMNS = {
                new SchemaColumn(ID, Type.STRING), // Part of primary key
                new SchemaColumn(PROJECT_KEY, Type.STRING), // Part of primary key
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING), new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING), new SchemaColumn(EXECUTION_RESULT_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING), new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(OUTCOME, Type.BOOLEAN),
                new SchemaColumn(JUSTIFICATION, Type.STRING),
                new SchemaColumn(SKIP_REASON, Type.STRING)};
        /**
         * An outcome id has to be unique only within a project, because the project key is part of
         * the primary key.
         */
        static final String[] PRIMARY_KEY_COLUMNS = {ID, PROJECT_KEY};
        static final String[] RESULT_INDEX_KEYS = {EXECUTION_RESULT_ID, PROJECT_KEY};
    }

    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable(TraitOutcomeTable.NAME))
            .addColumns(TraitOutcomeTable.TABLE_COLUMNS).toSQL(getDialect());

}
