/*
 * Stores and queries records of which users trust a given fingerprint of a webapp within a
 * project, in a single table of the internal "trust_db" database. Each row keeps a truster
 * reference that is either "all" for everyone or "user:" followed by a login. createTrustEntry
 * writes rows, and lookupTrustRelationship reads back the best match for a fingerprint and user.
 * The cleanup, removal and copy methods maintain rows when webapps or projects change. Tables are
 * only created once the Spring DSSStartedEvent arrives, so the other methods depend on that
 * startup step having run.
 */
package com.daltetra.dip.security.trust;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * An internal DB for DSS, that contains the information about which users trust which webapp versions.
 */
@Service
public class TrustInternalDB extends AbstractDSSDBService implements ApplicationListener<DSSStartedEvent> {
    /**
     * Passed to the base service as the target schema version; initDB builds everything below this
     * number, so a new migration step needs both a bump here and a new branch there.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String DB_NAME = "trust_db";
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
    private static final DKULogger logger = DKULogger.getLogger(TrustInternalDB.class);

    public TrustInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, false);
    }

    /**
     * Only the version-0 to version-1 step exists: it creates the table and an index over project,
     * webapp and fingerprint, the columns lookupTrustRelationship filters on. Any exception is
     * logged and swallowed, so a failed creation surfaces later as SQL errors in the other methods
     * rather than here.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) {
        try {
            if (currentSchemaVersion < 1) {
                try (Statement st = conn.createStatement()) {
                    createTable("WEBAPP_TRUST_ENTRIES", new SchemaColumn[] {
                            new SchemaColumn("PROJECT_KEY", Type.STRING),
                            new SchemaColumn("WEBAPP_ID", Type.STRING),
                            new SchemaColumn("WEBAPP_FINGERPRINT", Type.STRING),
                            new SchemaColumn("TRUSTER_REF", Type.STRING), // Either 'all' or 'user:<login>'
                            new SchemaColumn("CREATOR_LOGIN", Type.STRING),
                            new SchemaColumn("CREATED_ON", Type.BIGINT),
                    },
                            new String[0], st);
                    createNamedIndex("WEBAPP_TRUST_ENTRIES", "WEBAPP_TRUST_ENTRIES_IDX_WID_WHASH",
                            new String[] { "PROJECT_KEY", "WEBAPP_ID", "WEBAPP_FINGERPRINT" }, st);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to init trust DB", e);
        }
    }

    public void createTrustEntry(TrustEntry entry) throws SQLException {
        logger.info("Create new entry for webapp " + entry.projectKey + "." + entry.webAppId + " ("
                + entry.webAppFingerprint + ")");

        // The column order here fixes the placeholder numbering below: TRUSTER_REF is third and
        // WEBAPP_FINGERPRINT fourth, unlike the table definition, so the setString indexes must
        // follow this list.
        String insertQuery = InsertQueryBuilder
                .insertInto(resolveTable("WEBAPP_TRUST_ENTRIES"))
                .addColumns("PROJECT_KEY", "WEBAPP_ID", "TRUSTER_REF", "WEBAPP_FINGERPRINT", "CREATOR_LOGIN",
                        "CREATED_ON").toSQL(getDialect());

        // A null truster login means the entry applies to every user and is stored as "all";
        // otherwise the login is prefixed, e.g. login "alice" becomes "user:alice".
        String trusterRef = entry.trusterLogin == null ? "all" : "user:" + entry.trusterLogin;
        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.getOrCreatePreparedStatement(insertQuery);
            ps.setString(1, entry.projectKey);
            ps.setString(2, entry.webAppId);
            ps.setString(3, trusterRef);
            ps.setString(4, entry.webAppFingerprint);
            ps.setString(5, entry.creatorLogin);
            ps.setLong(6, entry.createdOn);
            ps.execute();
            ac.commit();
        }
    }

    /**
     * Deletes a row only if it is older than beforeTS and a newer row exists for the same project,
     * webapp and truster reference, so the newest entry per truster always survives. Example: rows
     * at 100 and 200 for the same truster and beforeTS 150 delete only the row at 100; a lone row
     * at 100 is kept. The fingerprint is not compared, so an older row is removed once any newer
     * fingerprint is trusted by the same truster.
     */
    public void cleanupOldEntries(long beforeTS) throws SQLException {
        logger.info("Cleanup old entries");

        SelectQueryBuilder innerQuery = new SelectQueryBuilder();
        // The inner copy is aliased "newest" while the outer delete target is referenced by the
        // plain table name, which makes the EXISTS subquery correlated with each candidate row.
        innerQuery.from(resolveTable("WEBAPP_TRUST_ENTRIES"), "newest");
        innerQuery.where(
                EBF.col("WEBAPP_TRUST_ENTRIES", "CREATED_ON").lt(EBF.col("newest", "CREATED_ON")));
        innerQuery.where(EBF.col("WEBAPP_TRUST_ENTRIES", "PROJECT_KEY")
                .nullUnsafeEq(EBF.col("newest", "PROJECT_KEY")));
        innerQuery.where(EBF.col("WEBAPP_TRUST_ENTRIES", "WEBAPP_ID")
                .nullUnsafeEq(EBF.col("newest", "WEBAPP_ID")));
        innerQuery.where(EBF.col("WEBAPP_TRUST_ENTRIES", "TRUSTER_REF")
                .nullUnsafeEq(EBF.col("newest", "TRUSTER_REF")));

        String deleteQuery = DeleteQueryBuilder
                .deleteFrom(resolveTable("WEBAPP_TRUST_ENTRIES"))
                .where(EBF.op(QueryUtils.OperatorType.EXISTS, EBF.expr("(" + innerQuery.toSQL(getDialect()) + ")")))
                .where(EBF.col("WEBAPP_TRUST_ENTRIES", "CREATED_ON").lt(EBF.expr("?"))).toSql(getDialect());

        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.getOrCreatePreparedStatement(deleteQuery);
            ps.setLong(1, beforeTS);
            ps.execute();
            ac.commit();
        }
    }

    /**
     * Removes every truster's entries for every fingerprint of one webapp; parameters bind in the
     * order PROJECT_KEY then WEBAPP_ID given to the builder.
     */
    public void removeEntriesForWebApp(String projectKey, String webAppId) throws SQLException {
        logger.info("Cleanup entries for webapp " + projectKey + "." + webAppId);

        String deleteQuery = DeleteQueryBuilder
                .deleteFrom(resolveTable("WEBAPP_TRUST_ENTRIES"))
                .withParameterizedEqualWheres("PROJECT_KEY", "WEBAPP_ID").toSql(getDialect());

        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.getOrCreatePreparedStatement(deleteQuery);
            ps.setString(1, projectKey);
            ps.setString(2, webAppId);
            ps.execute();
            ac.commit();
        }
    }

    /**
     * Same as the webapp removal but for all webapps of the project.
     */
    public void removeEntriesForProject(String projectKey) throws SQLException {
        logger.info("Cleanup entries for project " + projectKey);

        String deleteQuery = DeleteQueryBuilder
                .deleteFrom(resolveTable("WEBAPP_TRUST_ENTRIES"))
                .withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect());

        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.getOrCreatePreparedStatement(deleteQuery);
            ps.setString(1, projectKey);
            ps.execute();
            ac.commit();
        }
    }

    /**
     * Any TRUSTER_REF not starting with "user:", which createTrustEntry only writes as "all",
     * yields a null trusterLogin and so a wildcard entry. The TrustEntry constructor revalidates
     * the stored fingerprint and throws IllegalArgumentException if the row holds a malformed one.
     */
    private TrustEntry buildTrustEntryFromResult(ResultSet rs) throws SQLException {
        String trusterLogin = null;
        String trusterRef = rs.getString("TRUSTER_REF");
        if (trusterRef.startsWith("user:")) {
            trusterLogin = StringUtils.removeStart(trusterRef, "user:");
        }
        return new TrustEntry(rs.getString("PROJECT_KEY"), rs.getString("WEBAPP_ID"),
                rs.getString("WEBAPP_FINGERPRINT"), trusterLogin, rs.getString("CREATOR_LOGIN"),
                rs.getLong("CREATED_ON"));
    }

    /**
     * Runs a single INSERT ... SELECT, so the copy happens in one statement. Fingerprint, truster,
     * creator and creation time are kept from the source rows, and existing target rows are left
     * untouched, so repeated copies add duplicate rows.
     */
    public void copyTrustEntriesForWebApp(String sourceProjectKey, String sourceWebAppId, String targetProjectKey,
            String targetWebAppId) throws SQLException {
        SelectQueryBuilder selectQuery = new SelectQueryBuilder();
        selectQuery.from(resolveTable("WEBAPP_TRUST_ENTRIES"), "WEBAPP_TRUST_ENTRIES");
        // These two selected placeholders become the target PROJECT_KEY and WEBAPP_ID. Because
        // they precede the WHERE placeholders in the SQL text, they are parameters 1 and 2 and the
        // source keys are 3 and 4.
        selectQuery.select(EBF.expr("?"));
        selectQuery.select(EBF.expr("?"));
        selectQuery.select(EBF.col("WEBAPP_FINGERPRINT"));
        selectQuery.select(EBF.col("TRUSTER_REF"));
        selectQuery.select(EBF.col("CREATOR_LOGIN"));
        selectQuery.select(EBF.col("CREATED_ON"));

        selectQuery.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")));
        selectQuery.where(EBF.col("WEBAPP_ID").nullUnsafeEq(EBF.expr("?")));

        String insertQuery = InsertQueryBuilder
                .insertInto(resolveTable("WEBAPP_TRUST_ENTRIES"))
                .addColumns("PROJECT_KEY", "WEBAPP_ID", "WEBAPP_FINGERPRINT", "TRUSTER_REF", "CREATOR_LOGIN",
                        "CREATED_ON")
                .fromQuery(selectQuery).toSQL(getDialect());

        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.getOrCreatePreparedStatement(insertQuery);
            ps.setString(1, targetProjectKey);
            ps.setString(2, targetWebAppId);
            ps.setString(3, sourceProjectKey);
            ps.setString(4, sourceWebAppId);
            ps.execute();
            ac.commit();
        }
    }

    /**
     * Returns one entry trusting this exact fingerprint for either everyone or the given user, or
     * null if none matches.
     */
    public @Nullable TrustEntry lookupTrustRelationship(String projectKey, String webAppId, String webAppFingerprint,
            @Nullable String userLogin)
            throws SQLException {
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable("WEBAPP_TRUST_ENTRIES"), "WEBAPP_TRUST_ENTRIES");
        sqb.select(EBF.col("PROJECT_KEY"));
        sqb.select(EBF.col("WEBAPP_ID"));
        sqb.select(EBF.col("WEBAPP_FINGERPRINT"));
        sqb.select(EBF.col("TRUSTER_REF"));
        sqb.select(EBF.col("CREATOR_LOGIN"));
        sqb.select(EBF.col("CREATED_ON"));

        sqb.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")));
        sqb.where(EBF.col("WEBAPP_ID").nullUnsafeEq(EBF.expr("?")));
        sqb.where(EBF.col("WEBAPP_FINGERPRINT").nullUnsafeEq(EBF.expr("?")));
        // The user branch is compared against a bound parameter, while "all" goes through the
        // builder's own handling of the literal.
        sqb.where(EBF.col("TRUSTER_REF").nullUnsafeEq("all").or(EBF.col("TRUSTER_REF").nullUnsafeEq(EBF.expr("?"))));

        // Ascending TRUSTER_REF sorts "all" before any "user:" value under ordinary string
        // ordering, so a wildcard entry wins over a user-specific one. Ties are then broken by the
        // most recent CREATED_ON, and limit 1 keeps only that first row.
        sqb.order(EBF.col("TRUSTER_REF"), QueryAst.OrderType.ASC);
        sqb.order(EBF.col("CREATED_ON"), QueryAst.OrderType.DESC);

        sqb.limit(1L);

        try (DSSDBConnection ac = acquireConnection()) {
            PreparedStatement ps = ac.getOrCreatePreparedStatement(sqb.toSQL(getDialect()));
            ps.setString(1, projectKey);
            ps.setString(2, webAppId);
            ps.setString(3, webAppFingerprint);
            // With no user login the parameter is a value that no "user:" reference written by
            // createTrustEntry equals, so only "all" entries can match.
            ps.setString(4, userLogin == null ? "" : "user:" + userLogin);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return buildTrustEntryFromResult(rs);
                } else {
                    return null;
                }
            }
        }
    }

    public static class TrustEntry extends ImmutableValueObject {
        /**
         * Accepts exactly 64 lowercase hexadecimal characters; uppercase or any other length is
         * rejected.
         */
        private static final Pattern FINGERPRINT_PATTERN = Pattern.compile("^[a-f0-9]{64}$");

        public final String projectKey;
        public final String webAppId;
        public final String webAppFingerprint;
        public final @Nullable String trusterLogin;
        public final String creatorLogin;
        public final long createdOn;

        /**
         * Used by the constructor, so no TrustEntry can hold a null or malformed fingerprint; a
         * null input fails the null check with NullPointerException before the pattern is tried.
         */
        public String checkFingerprint(String fingerprint) {
            Preconditions.checkNotNull(fingerprint);
            if (!FINGERPRINT_PATTERN.matcher(fingerprint).matches()) {
                throw new IllegalArgumentException("Invalid fingerprint: " + fingerprint);
            }
            return fingerprint;
        }

        /**
         * Only trusterLogin may be null; the other strings are null-checked and the fingerprint is
         * also pattern-checked.
         */
        public TrustEntry(String projectKey, String webAppId, String webAppFingerprint, @Nullable String trusterLogin,
                String creatorLogin, long createdOn) {
            this.projectKey = Preconditions.checkNotNull(projectKey);
            this.webAppId = Preconditions.checkNotNull(webAppId);
            this.webAppFingerprint = checkFingerprint(webAppFingerprint);
            this.creatorLogin = Preconditions.checkNotNull(creatorLogin);
            this.trusterLogin = trusterLogin;
            this.createdOn = createdOn;
        }

        /**
         * A wildcard entry is one stored with TRUSTER_REF "all" and applies to all users.
         */
        public boolean isWildcard() {
            return trusterLogin == null;
        }
    }

    // =============== DSSStartedEvent =====================

    @Override
    public void onApplicationEvent(DSSStartedEvent dssStartedEvent) {
        // Creates or migrates the database once the application has started; a failure is logged
        // and not rethrown, so startup continues without a usable trust DB.
        try {
            create();
        } catch (CodedSQLException e) {
            logger.error("Failed to init trust DB", e);
        }
    }

}
