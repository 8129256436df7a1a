package com.daltetra.dip.agentreview;

import com.daltetra.dip.ApplicationConfigurator;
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

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewInternalDB extends AbstractDSSDBService {

    /* ----------------------------------------
     * Trait overrides
     * ---------------------------------------- */
    private final String getTraitOverride = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OVERRIDE") + " WHERE " +
            // column names
            quote("TRAIT_OVERRIDE__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_OVERRIDE__ID") + "=?";

    /**
     * Placeholder order is project key, then override ID, matching the two setString calls in
     * deleteTraitOverride.
     */
    private final String deleteTraitOverride = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OVERRIDE"))
            .withParameterizedEqualWheres("TRAIT_OVERRIDE__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OVERRIDE__ID")
            .toSql(getDialect());

    /**
     * Blank keys are rejected up front. A well-formed but unknown ID returns null instead of
     * throwing.
     */
    public AgentReviewTraitOverride getTraitOverride(String projectKey, String traitOverrideId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key can not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(traitOverrideId), "TraitOverride ID can not be empty");
        try (DSSDBConnection conn = acquireConnection()) {
            return getTraitOverride(conn, projectKey, traitOverrideId);
        }
    }

    /**
     * Only the project key and ID of the given object are used for the lookup. The returned
     * instance is the stored row, not the argument.
     */
    @Nonnull
    private AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, AgentReviewTraitOverride traitOverrideToUpdate) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, traitOverrideToUpdate.projectKey, traitOverrideToUpdate.id);
        if (traitOverride == null) {
            throw new InvalidParameterException("TraitOverride %s of project %s does not exist".formatted(traitOverrideToUpdate.id, traitOverrideToUpdate.projectKey));
        }
        return traitOverride;
    }

    /**
     * Unlike the public getter, this does not reject blank keys. A blank key simply finds no row
     * and fails in the mandatory lookup.
     */
    public AgentReviewTraitOverride deleteTraitOverride(String userLogin, String projectKey, String traitOverrideId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            // Existence is checked first, so a missing override throws InvalidParameterException
            // rather than the author error. Both are IllegalArgumentException subtypes.
            AgentReviewTraitOverride traitOverride = getMandatoryTraitOverride(conn, projectKey, traitOverrideId);
            // Only the recorded author may delete. A row whose creator is null can never be
            // deleted through here, and a different login fails before any statement runs.
            if (traitOverride.createdBy == null || !traitOverride.createdBy.equals(userLogin)) {
                throw new IllegalArgumentException("Only the author of the traitOverride can delete it");
            }
            PreparedStatement psTraitOverrides = getPreparedStatement(conn, deleteTraitOverride);
            psTraitOverrides.setString(1, projectKey);
            psTraitOverrides.setString(2, traitOverrideId);
            psTraitOverrides.execute();
            // The delete is committed only here. The returned object is the row as it was read
            // before deletion.
            conn.commit();
            return traitOverride;
        }
    }


    private AgentReviewTraitOverride getTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getTraitOverride);
        ps.setString(1, projectKey);
        ps.setString(2, traitOverrideId);
        ps.execute();

        try (ResultSet rs = ps.getResultSet()) {
            // At most the first matching row is read.
            if (rs.next()) {
                AgentReviewTraitOverride traitOverride = readTraitOverride(rs);
                return traitOverride;
            } else {
                return null;
            }
        }
    }

    @Nonnull
    private AgentReviewTraitOverride getMandatoryTraitOverride(DSSDBConnection conn, String projectKey, String traitOverrideId) throws SQLException {
        AgentReviewTraitOverride traitOverride = getTraitOverride(conn, projectKey, traitOverrideId);
        if (traitOverride == null) {
            throw new InvalidParameterException("Trait override %s of project %s does not exist".formatted(traitOverrideId, projectKey));
        }
        return traitOverride;
    }

    private AgentReviewTraitOverride readTraitOverride(ResultSet rs) throws SQLException {
        AgentReviewTraitOverride traitOverride = new AgentReviewTraitOverride();
        traitOverride.id = rs.getString("TRAIT_OVERRIDE__ID");
        traitOverride.projectKey = rs.getString("TRAIT_OVERRIDE__PROJECT_KEY");
        traitOverride.agentReviewId = rs.getString("TRAIT_OVERRIDE__AGENT_REVIEW_ID");
        traitOverride.resultId = rs.getString("TRAIT_OVERRIDE__RESULT_ID");
        traitOverride.traitId = rs.getString("TRAIT_OVERRIDE__TRAIT_ID");
        traitOverride.runId = rs.getString("TRAIT_OVERRIDE__RUN_ID");
        traitOverride.createdBy = rs.getString("TRAIT_OVERRIDE__CREATED_BY");
        // getObject keeps an SQL NULL as a null Boolean. getBoolean would turn it into false and
        // lose the "no opinion" state.
        traitOverride.like = rs.getObject("TRAIT_OVERRIDE__LIKE", Boolean.class);
        // getLong returns 0 for an SQL NULL, so a missing timestamp reads back as 0.
        traitOverride.creationTimestamp = rs.getLong("TRAIT_OVERRIDE__CREATION_TIMESTAMP");
        traitOverride.lastModifiedBy = rs.getString("TRAIT_OVERRIDE__LAST_MODIFIED_BY");
        traitOverride.lastModifiedTimestamp = rs.getLong("TRAIT_OVERRIDE__LAST_MODIFIED_TIMESTAMP");
        return traitOverride;
    }

    /**
     * Trait definitions have no ID column of their own. A row is identified by project key, review
     * ID, run ID and trait ID together.
     */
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
        /**
         * The array order fixes the placeholder order of insertTraitDefinition. Reordering it
         * requires reordering the setters in createTraitDefinitions.
         */
        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[]{
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(TRAIT_NAME, Type.STRING),
                new SchemaColumn(TRAIT_DESCRIPTION, Type.STRING),
                new SchemaColumn(TRAIT_CRITERIA, Type.STRING),
                new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(NEEDS_REFERENCE, Type.BOOLEAN),
                new SchemaColumn(NEEDS_EXPECTATIONS, Type.BOOLEAN)
        };

        static final String[] RUN_INDEX_KEYS = new String[]{RUN_ID, PROJECT_KEY};
    }

    /**
     * Built once from the column array, so the statement always lists every column in
     * TABLE_COLUMNS.
     */
    private final String insertTraitDefinition = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION")).addColumns(
            TraitDefinitionTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String getTraitDefinition = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_DEFINITION") + " WHERE " +
            // column names
            quote("TRAIT_DEFINITION__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_DEFINITION__AGENT_REVIEW_ID") + "=? AND " +
            quote("TRAIT_DEFINITION__RUN_ID") + "=? AND " +
            quote("TRAIT_DEFINITION__TRAIT_ID") + "=?";

    private final String listTraitDefinitionsForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_DEFINITION") + " WHERE " +
            // column names
            quote("TRAIT_DEFINITION__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_DEFINITION__AGENT_REVIEW_ID") + "=? AND " +
            quote("TRAIT_DEFINITION__RUN_ID") + "=?";

    private final String listTraitDefinitionsForAgentReview = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_DEFINITION") + " WHERE " +
            // column names
            quote("TRAIT_DEFINITION__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_DEFINITION__AGENT_REVIEW_ID") + "=?";

    private final String deleteTraitDefinitionsForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION"))
            .withParameterizedEqualWheres("TRAIT_DEFINITION__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_DEFINITION__AGENT_REVIEW_ID")
            .toSql(getDialect());

    private final String deleteTraitDefinitionForRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_DEFINITION"))
            .withParameterizedEqualWheres("TRAIT_DEFINITION__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_DEFINITION__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TRAIT_DEFINITION__RUN_ID")
            .toSql(getDialect());

    /**
     * All rows go through one connection with a single commit after the loop. If any insert
     * throws, the commit is never reached. An empty list commits nothing.
     */
    public void createTraitDefinitions(String projectKey, String agentReviewId, String runId, List<AgentReviewTrait> traitDefinitions) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            for (AgentReviewTrait traitDefinition : traitDefinitions) {
                PreparedStatement ps = getPreparedStatement(conn, insertTraitDefinition);
                // Parameter order must follow TraitDefinitionTable.TABLE_COLUMNS, since the insert
                // statement is built from that array.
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
     * Uses the caller's connection. Returns null when no row matches, and only the first row if
     * several do.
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
            } else {
                return null;
            }
        }
    }

    /**
     * Despite its name this returns nothing. It only validates, throwing InvalidParameterException
     * when the trait row is absent.
     */
    private void getMandatoryTraitDefinition(DSSDBConnection conn, String traitId, AgentReviewExecutionResult executionResult) throws SQLException {
        AgentReviewTrait trait = getTraitDefinition(conn, executionResult.projectKey, executionResult.agentReviewId, executionResult.runId, traitId);
        if (trait == null) {
            throw new InvalidParameterException("Trait with id %s does not exist for run %s in agent review %s of project %s".formatted(traitId, executionResult.runId, executionResult.agentReviewId, executionResult.projectKey));
        }
    }

    /**
     * Groups every trait of the review by run ID. Runs without traits are absent from the map, and
     * a review with no rows yields an empty map.
     */
    public Map<String, List<AgentReviewTrait>> listTraitDefinitionPerRun(DSSDBConnection conn, String projectKey, String agentReviewId) throws SQLException {
        Map<String, List<AgentReviewTrait>> ret = new HashMap<>();

        PreparedStatement ps = getPreparedStatement(conn, listTraitDefinitionsForAgentReview);
        ps.setString(1, projectKey);
        ps.setString(2, agentReviewId);
        ps.execute();

        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                // The run ID is read here because readTraitDefinition does not copy it into the
                // trait object.
                final String runId = rs.getString(TraitDefinitionTable.RUN_ID);
                AgentReviewTrait traitDefinition = readTraitDefinition(rs);
                // Within each run, traits keep the order in which the result set returns them.
                ret.computeIfAbsent(runId, k -> new ArrayList<>()).add(traitDefinition);
            }
        }

        return ret;
    }

    /**
     * Opens and closes its own connection for the read.
     */
    public List<AgentReviewTrait> listTraitDefinitions(String projectKey, String agentReviewId, String runId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            return listTraitDefinitions(conn, projectKey, agentReviewId, runId);
        }
    }

    /**
     * Returns an empty list, never null, when the run has no trait definitions.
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


    /* ----------------------------------------
     * Trait outcomes
     * ---------------------------------------- */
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
        /**
         * The array order fixes the placeholder order of insertTraitOutcome and must match the
         * setters in createTraitOutcome.
         */
        static final SchemaColumn[] TABLE_COLUMNS = new SchemaColumn[]{
                new SchemaColumn(ID, Type.STRING),
                new SchemaColumn(PROJECT_KEY, Type.STRING),
                new SchemaColumn(AGENT_REVIEW_ID, Type.STRING),
                new SchemaColumn(RUN_ID, Type.STRING),
                new SchemaColumn(RESULT_ID, Type.STRING),
                new SchemaColumn(EXECUTION_RESULT_ID, Type.STRING),
                new SchemaColumn(TRAIT_ID, Type.STRING),
                new SchemaColumn(TRAIT_LLM_ID, Type.STRING),
                new SchemaColumn(OUTCOME, Type.BOOLEAN),
                new SchemaColumn(JUSTIFICATION, Type.STRING)
        };
        static final String[] PRIMARY_KEY_COLUMNS = new String[]{ID, PROJECT_KEY};
        static final String[] RESULT_INDEX_KEYS = new String[]{EXECUTION_RESULT_ID, PROJECT_KEY};
    }

    private final String insertTraitOutcome = InsertQueryBuilder.insertInto(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME")).addColumns(
            TraitOutcomeTable.TABLE_COLUMNS).toSQL(getDialect());

    private final String deleteTraitOutcomesForRun = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__RUN_ID")
            .toSql(getDialect());

    private final String deleteTraitOutcomesForReview = DeleteQueryBuilder.deleteFrom(resolveTable("AGENT_REVIEW_TRAIT_OUTCOME"))
            .withParameterizedEqualWheres("TRAIT_OUTCOME__PROJECT_KEY")
            .withParameterizedEqualWheres("TRAIT_OUTCOME__AGENT_REVIEW_ID")
            .toSql(getDialect());

    private final String listTraitOutcomesForRun = "SELECT * FROM " + getQuotedFullResolvedTableName("AGENT_REVIEW_TRAIT_OUTCOME") + " WHERE " +
            // column names
            quote("TRAIT_OUTCOME__PROJECT_KEY") + "=? AND " +
            quote("TRAIT_OUTCOME__AGENT_REVIEW_ID") + "=? AND " +
            quote("TRAIT_OUTCOME__RUN_ID") + "=?";

    /**
     * Uses the caller's connection and never commits. The caller owns the transaction and decides
     * when the insert becomes visible.
     */
    private void createTraitOutcome(
            DSSDBConnection conn,
            String traitId,
            AgentReviewService.TraitOutcome traitOutcome,
            AgentReviewExecutionResult executionResult) throws SQLException {

        // Rejects the outcome before inserting if the trait is not defined for this exact project,
        // review and run.
        getMandatoryTraitDefinition(conn, traitId, executionResult);

        PreparedStatement ps = getPreparedStatement(conn, insertTraitOutcome);

        // A new ID is generated on every call. Re-submitting the same outcome does not reuse an
        // earlier row's ID.
        final String traitOutcomeId = generateId();
        int i = 0;
        ps.setString(++i, traitOutcomeId);
        ps.setString(++i, executionResult.projectKey);
        ps.setString(++i, executionResult.agentReviewId);
        ps.setString(++i, executionResult.runId);
        ps.setString(++i, executionResult.resultId);
        // RESULT_ID takes executionResult.resultId while EXECUTION_RESULT_ID takes
        // executionResult.id. These are two distinct identifiers.
        ps.setString(++i, executionResult.id);
        ps.setString(++i, traitId);
        ps.setString(++i, traitOutcome.llmId);
        // setObject with Types.BOOLEAN lets a null outcome be stored as SQL NULL, which setBoolean
        // on a primitive cannot express.
        ps.setObject(++i, traitOutcome.outcome, Types.BOOLEAN);
        ps.setString(++i, traitOutcome.justification);
        ps.execute();
    }

    public AgentReviewTraitOutcome readTraitOutcome(ResultSet rs) throws SQLException {
        return new AgentReviewTraitOutcome(
                rs.getString(TraitOutcomeTable.ID),
                rs.getString(TraitOutcomeTable.PROJECT_KEY),
                rs.getString(TraitOutcomeTable.AGENT_REVIEW_ID),
                rs.getString(TraitOutcomeTable.RUN_ID),
                rs.getString(TraitOutcomeTable.RESULT_ID),
                rs.getString(TraitOutcomeTable.TRAIT_ID),
                rs.getBoolean(TraitOutcomeTable.OUTCOME),
                rs.getString(TraitOutcomeTable.JUSTIFICATION)
        );

    }

    /* ----------------------------------------
     * Service setup
     * ---------------------------------------- */

    public AgentReviewInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile("agent-review"), "agent-review", "agent-review", 3, true);
    }

    @PostConstruct
    public void init() throws SQLException {
        // Tables are created before the cleanup runs, so the cleanup works against an initialized
        // database.
        create();
        cleanupDanglingRuns();
    }
}
