/*
 * Stores enterprise asset library usage events and per-user asset ratings in an internal database
 * named enterprise_assets, as a Spring service that calls create() once it is constructed. Usage
 * rows are appended one per action and later counted with COUNT(*) grouped by asset. Ratings are
 * upserted once per user, asset type, collection and asset, then read back as per-asset averages
 * and counts together with the caller's own rating. Fixed SQL is built once per instance from
 * quoted, resolved table names, while queries filtered by a set of asset ids are built on each
 * call with an IN list. Each write opens a connection, executes and commits before the connection
 * closes.
 */
package com.daltetra.dip.dao;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageActionType;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetRating;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetUsageTarget;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetLibraryInternalDB extends AbstractDSSDBService {

    /**
     * Used for the database file and passed as both name arguments to the superclass constructor.
     */
    private static final String DB_NAME = "enterprise_assets";
    /**
     * initDB compares the stored version against this value: version 0 gets both tables, and
     * anything below 1 gets the indexes.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Builds the IN-list filters that getUsageCounts and getRatings splice into their SQL.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    public static final String ASSET_USAGE_TABLE = "EAL_ASSET_USAGE";
    public static final String ASSET_RATINGS_TABLE = "EAL_ASSET_RATINGS";

    private static final String COLLECTION_ID_COLUMN = "COLLECTION_ID";
    private static final SchemaColumn COLLECTION_ID_SCHEMA_COLUMN = new SchemaColumn(COLLECTION_ID_COLUMN, Type.STRING);
    private static final String ASSET_TYPE_COLUMN = "ASSET_TYPE";
    private static final SchemaColumn ASSET_TYPE_SCHEMA_COLUMN = new SchemaColumn(ASSET_TYPE_COLUMN, Type.STRING);
    private static final String ASSET_ID_COLUMN = "ASSET_ID";
    private static final SchemaColumn ASSET_ID_SCHEMA_COLUMN = new SchemaColumn(ASSET_ID_COLUMN, Type.STRING);

    private static final String TARGET_ID_COLUMN = "TARGET_ID";
    private static final SchemaColumn TARGET_ID_SCHEMA_COLUMN = new SchemaColumn(TARGET_ID_COLUMN, Type.STRING);
    private static final String TARGET_PROJECT_KEY_COLUMN = "TARGET_PROJECT_KEY";
    private static final SchemaColumn TARGET_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(TARGET_PROJECT_KEY_COLUMN, Type.STRING);
    private static final String TARGET_TYPE_COLUMN = "TARGET_TYPE";
    private static final SchemaColumn TARGET_TYPE_SCHEMA_COLUMN = new SchemaColumn(TARGET_TYPE_COLUMN, Type.STRING);

    private static final String ACTION_TYPE_COLUMN = "ACTION_TYPE";
    private static final SchemaColumn ACTION_TYPE_SCHEMA_COLUMN = new SchemaColumn(ACTION_TYPE_COLUMN, Type.STRING);
    private static final String USER_ID_COLUMN = "USER_ID";
    private static final SchemaColumn USER_ID_SCHEMA_COLUMN = new SchemaColumn(USER_ID_COLUMN, Type.STRING);

    private static final String RATING_COLUMN = "RATING";
    private static final SchemaColumn RATING_SCHEMA_COLUMN = new SchemaColumn(RATING_COLUMN, Type.TINYINT);
    private static final String LAST_MODIFIED_TIMESTAMP_COLUMN = "LAST_MODIFIED_TIMESTAMP";
    private static final SchemaColumn LAST_MODIFIED_TIMESTAMP_SCHEMA_COLUMN = new SchemaColumn(LAST_MODIFIED_TIMESTAMP_COLUMN, Type.BIGINT);
    /**
     * The usage table stores the acting user under USER, while the ratings table uses USER_ID, so
     * deleteUserRatings leaves usage rows untouched.
     */
    private static final String USER_COLUMN = "USER";
    private static final SchemaColumn USER_SCHEMA_COLUMN = new SchemaColumn(USER_COLUMN, Type.STRING);
    private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
    private static final SchemaColumn TIMESTAMP_SCHEMA_COLUMN = new SchemaColumn(TIMESTAMP_COLUMN, Type.BIGINT);

    /**
     * The order here matches the nine placeholders of insertAssetUsage. This table gets no primary
     * key, so every call adds a separate row and a repeated action on the same asset is counted
     * again.
     */
    private static final SchemaColumn[] assetUsageColumns = {
            COLLECTION_ID_SCHEMA_COLUMN,
            ASSET_TYPE_SCHEMA_COLUMN,
            ASSET_ID_SCHEMA_COLUMN,
            TARGET_PROJECT_KEY_SCHEMA_COLUMN,
            TARGET_TYPE_SCHEMA_COLUMN,
            TARGET_ID_SCHEMA_COLUMN,
            ACTION_TYPE_SCHEMA_COLUMN,
            USER_SCHEMA_COLUMN,
            TIMESTAMP_SCHEMA_COLUMN
    };

    private static final SchemaColumn[] ratingColumns = {
            USER_ID_SCHEMA_COLUMN,
            ASSET_TYPE_SCHEMA_COLUMN,
            COLLECTION_ID_SCHEMA_COLUMN,
            ASSET_ID_SCHEMA_COLUMN,
            RATING_SCHEMA_COLUMN,
            LAST_MODIFIED_TIMESTAMP_SCHEMA_COLUMN
    };
    /**
     * Allows one rating per user per asset within a type and collection. A second setRating for
     * the same four values replaces the earlier row through the upsert.
     */
    private static final String[] ratingPrimaryKey = {
            USER_ID_COLUMN,
            ASSET_TYPE_COLUMN,
            COLLECTION_ID_COLUMN,
            ASSET_ID_COLUMN
    };
    /**
     * Its columns match the WHERE clauses of the aggregate query in getRatings and of
     * deleteAssetRatings.
     */
    private static final String[] ratingAggregateIndex = {
            ASSET_TYPE_COLUMN,
            COLLECTION_ID_COLUMN,
            ASSET_ID_COLUMN
    };
    /**
     * These are instance fields rather than static ones because they are built through inherited
     * instance methods such as getQuotedFullResolvedTableName and quote.
     */
    private final String insertAssetUsage =
        "INSERT INTO " + getQuotedFullResolvedTableName(ASSET_USAGE_TABLE) + " ("
            + quote(COLLECTION_ID_COLUMN) + ", "
            + quote(ASSET_TYPE_COLUMN) + ", "
            + quote(ASSET_ID_COLUMN) + ", "
            + quote(TARGET_PROJECT_KEY_COLUMN) + ", "
            + quote(TARGET_TYPE_COLUMN) + ", "
            + quote(TARGET_ID_COLUMN) + ", "
            + quote(ACTION_TYPE_COLUMN) + ", "
            + quote(USER_COLUMN) + ", "
            + quote(TIMESTAMP_COLUMN)
            + ") VALUES (?,?,?,?,?,?,?,?,?)";
    private final String deleteEnterpriseAssetUsage =
        "DELETE FROM " + getQuotedFullResolvedTableName(ASSET_USAGE_TABLE)
            + " WHERE " + quote(COLLECTION_ID_COLUMN) + "=? AND " + quote(ASSET_TYPE_COLUMN) + "=? AND " + quote(ASSET_ID_COLUMN) + "=?";
    private final String deleteEnterpriseAssetCollectionUsage =
        "DELETE FROM " + getQuotedFullResolvedTableName(ASSET_USAGE_TABLE)
            + " WHERE " + quote(COLLECTION_ID_COLUMN) + "=?";

    /**
     * setRating binds parameters 1 to 6 in the same order as ratingColumns: user, asset type,
     * collection, asset, rating, timestamp.
     */
    private final String upsertRating = UpsertQueryBuilder.into(resolveTable(ASSET_RATINGS_TABLE))
            .addColumns(ratingColumns)
            .addKeyColumns(ratingPrimaryKey)
            .toSQL(getDialect());
    private final String deleteAssetRatings =
        "DELETE FROM " + getQuotedFullResolvedTableName(ASSET_RATINGS_TABLE)
            + " WHERE " + quote(ASSET_TYPE_COLUMN) + "=? AND " + quote(COLLECTION_ID_COLUMN) + "=? AND " + quote(ASSET_ID_COLUMN) + "=?";
    private final String deleteCollectionRatings =
        "DELETE FROM " + getQuotedFullResolvedTableName(ASSET_RATINGS_TABLE) + " WHERE " + quote(COLLECTION_ID_COLUMN) + "=?";
    private final String deleteUserRatings =
        "DELETE FROM " + getQuotedFullResolvedTableName(ASSET_RATINGS_TABLE) + " WHERE " + quote(USER_ID_COLUMN) + "=?";

    public EnterpriseAssetLibraryInternalDB() {
        // The database file path comes from ApplicationConfigurator for DB_NAME. The remaining
        // arguments are the two names, the target schema version and false.
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, false);
    }

    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        try {
            // At version 0 both tables are created first, and the block below then runs as well,
            // because 0 < 1. The indexes therefore always come after their tables.
            if (currentSchemaVersion == 0) {
                try (Statement st = conn.createStatement()) {
                    createTable(ASSET_USAGE_TABLE, assetUsageColumns, null, st);
                    createTable(ASSET_RATINGS_TABLE, ratingColumns, ratingPrimaryKey, st);
                }
            }
            if (currentSchemaVersion < 1) {
                try (Statement st = conn.createStatement()) {
                    // Covers the three-column equality filter used by getUsageCount,
                    // getUsageCounts and deleteForEnterpriseAsset.
                    createAnonymousIndex(ASSET_USAGE_TABLE, new String[] {COLLECTION_ID_COLUMN, ASSET_TYPE_COLUMN, ASSET_ID_COLUMN}, st);
                    // Covers the collection-only filter of deleteForEnterpriseAssetCollection.
                    createAnonymousIndex(ASSET_USAGE_TABLE, new String[] {COLLECTION_ID_COLUMN}, st);
                    createAnonymousIndex(ASSET_RATINGS_TABLE, ratingAggregateIndex, st);
                }
            }
        } catch (SQLException e) {
            // Any SQL failure during schema setup is rethrown as a CodedSQLException carrying
            // ERR_MISC_EIDB.
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
        }
    }

    public void insertAssetUsage(String collectionId, SupportedEnterpriseAssetType assetType, String assetId,
                                 EnterpriseAssetUsageTarget target, EnterpriseAssetLibraryUsageActionType actionType, String user) throws SQLException {
        // Arguments are rejected with IllegalArgumentException before any connection is opened.
        // target.projectKey and user are not checked, so they may be bound as null.
        checkArgument(isNotBlank(collectionId), "collectionId not specified");
        checkArgument(assetType != null, "assetType not specified");
        checkArgument(isNotBlank(assetId), "assetId not specified");
        checkArgument(target != null, "target not specified");
        checkArgument(isNotBlank(target.type), "target type not specified");
        checkArgument(isNotBlank(target.id), "target id not specified");
        checkArgument(actionType != null, "actionType not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, insertAssetUsage);
            ps.setString(1, collectionId);
            ps.setString(2, assetType.name());
            ps.setString(3, assetId);
            ps.setString(4, target.projectKey);
            ps.setString(5, target.type);
            ps.setString(6, target.id);
            // Action and asset type are both stored as strings: the asset type through name(), the
            // action through toString().
            ps.setString(7, actionType.toString());
            ps.setString(8, user);
            // Stores epoch milliseconds, matching the BIGINT column type.
            ps.setLong(9, DateTime.now().getMillis());
            ps.execute();
            conn.commit();
        }
    }

    public Map<String, Long> getUsageCounts(String collectionId, SupportedEnterpriseAssetType assetType, Set<String> assetIds)
            throws SQLException {
        checkArgument(isNotBlank(collectionId), "collectionId not specified");
        checkArgument(assetType != null, "assetType not specified");
        // Returns an immutable empty map before building an IN filter with no values and before
        // touching the database.
        if (assetIds == null || assetIds.isEmpty()) {
            return Map.of();
        }

        // The ids are written into the SQL text, so only collection and asset type remain as ?
        // parameters. Because the text changes with each id set, it is prepared with
        // prepareNonPersistedStatement rather than getPreparedStatement.
        String assetIdsFilter = EBF.col(ASSET_ID_COLUMN).inList(assetIds).toSQL(getDialect());
        String sql =
            "SELECT " + quote(ASSET_ID_COLUMN) + ", COUNT(*)"
                + " FROM " + getQuotedFullResolvedTableName(ASSET_USAGE_TABLE)
                + " WHERE " + quote(COLLECTION_ID_COLUMN) + "=? AND " + quote(ASSET_TYPE_COLUMN) + "=? AND " + assetIdsFilter
                + " GROUP BY " + quote(ASSET_ID_COLUMN);
        try (DSSDBConnection conn = acquireConnection(true); PreparedStatement ps = conn.prepareNonPersistedStatement(sql)) {
            ps.setString(1, collectionId);
            ps.setString(2, assetType.name());
            Map<String, Long> counts = new HashMap<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only ids that have usage rows appear in the result. For ids {a, b}, with two
                    // rows for a and none for b, the result is {a=2} and b is absent rather than
                    // 0.
                    counts.put(rs.getString(1), rs.getLong(2));
                }
            }
            return counts;
        }
    }

    public long getUsageCount(String collectionId, SupportedEnterpriseAssetType assetType, String assetId) throws SQLException {
        checkArgument(isNotBlank(collectionId), "collectionId not specified");
        checkArgument(assetType != null, "assetType not specified");
        checkArgument(isNotBlank(assetId), "assetId not specified");
        String sql =
            "SELECT COUNT(*) FROM " + getQuotedFullResolvedTableName(ASSET_USAGE_TABLE)
                + " WHERE " + quote(COLLECTION_ID_COLUMN) + "=? AND " + quote(ASSET_TYPE_COLUMN) + "=? AND " + quote(ASSET_ID_COLUMN) + "=?";
        try (DSSDBConnection conn = acquireConnection(true)) {
            PreparedStatement ps = getPreparedStatement(conn, sql);
            ps.setString(1, collectionId);
            ps.setString(2, assetType.name());
            ps.setString(3, assetId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) without GROUP BY yields one row even when nothing matches, so this
                // returns 0 for an unused asset. The fallback covers an empty result set.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    /**
     * Argument checks throw before the try, but failures inside it are only logged and never reach
     * the caller. Parameters are bound in the WHERE order collection, type, asset, which differs
     * from the order of this method's arguments.
     */
    public void deleteForEnterpriseAsset(String collectionId, String assetId, SupportedEnterpriseAssetType assetType) {
        checkArgument(isNotBlank(collectionId), "collectionId not specified");
        checkArgument(isNotBlank(assetId), "assetId not specified");
        checkArgument(assetType != null, "assetType not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteEnterpriseAssetUsage);
            ps.setString(1, collectionId);
            ps.setString(2, assetType.name());
            ps.setString(3, assetId);
            ps.execute();
            conn.commit();
        } catch(Exception e) {
            logger.errorV("Failed to delete enterprise asset usage for '%s': %s", assetId, e.getMessage());
        }
    }

    /**
     * Removes every usage row of the collection whatever its asset type. Database errors are
     * logged and swallowed.
     */
    public void deleteForEnterpriseAssetCollection(String collectionId) {
        checkArgument(isNotBlank(collectionId), "collectionId not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteEnterpriseAssetCollectionUsage);
            ps.setString(1, collectionId);
            ps.execute();
            conn.commit();
        } catch(Exception e) {
            logger.errorV("Failed to delete enterprise asset usage for collection '%s': %s", collectionId, e.getMessage());
        }
    }

    public void setRating(String userId, SupportedEnterpriseAssetType assetType, String collectionId,
                          String assetId, int rating) throws SQLException {
        // Only the rating is range-checked. userId, collectionId and assetId are bound as given,
        // and a null assetType fails at name().
        checkArgument(rating >= 1 && rating <= 5, "Rating must be between 1 and 5");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, upsertRating);
            ps.setString(1, userId);
            ps.setString(2, assetType.name());
            ps.setString(3, collectionId);
            ps.setString(4, assetId);
            ps.setInt(5, rating);
            // Refreshes LAST_MODIFIED_TIMESTAMP on every upsert, including when an existing rating
            // is overwritten.
            ps.setLong(6, System.currentTimeMillis());
            ps.execute();
            conn.commit();
        }
    }
    public @Nullable EnterpriseAssetRating getRating(String userId, SupportedEnterpriseAssetType assetType,
                                                     String collectionId, String assetId) throws SQLException {
        // Returns null when nobody has rated the asset, because getRatings only holds assets that
        // have at least one rating row. Set.of rejects a null assetId.
        return getRatings(userId, assetType, collectionId, Set.of(assetId)).get(assetId);
    }
    public Map<String, EnterpriseAssetRating> getRatings(String userId, SupportedEnterpriseAssetType assetType,
                                                         String collectionId, Set<String> assetIds) throws SQLException {
        checkArgument(isNotBlank(collectionId), "collectionId not specified");
        checkArgument(assetType != null, "assetType not specified");
        if (assetIds.isEmpty()) return Map.of();
        String assetIdsFilter = EBF.col(ASSET_ID_COLUMN).inList(assetIds).toSQL(getDialect());
        // Adding 0.0 makes the average decimal, so ratings 4 and 5 give 4.5 instead of an integer
        // result. COUNT(*) is the number of users who rated the asset.
        String averageRatingsSql =
            "SELECT " + quote(ASSET_ID_COLUMN) + ", AVG(" + quote(RATING_COLUMN) + " + 0.0), COUNT(*)"
                + " FROM " + getQuotedFullResolvedTableName(ASSET_RATINGS_TABLE)
                + " WHERE " + quote(ASSET_TYPE_COLUMN) + "=? AND " + quote(COLLECTION_ID_COLUMN) + "=? AND "
                + assetIdsFilter
                + " GROUP BY " + quote(ASSET_ID_COLUMN);
        String currentUserRatingsSql =
            "SELECT " + quote(ASSET_ID_COLUMN) + ", " + quote(RATING_COLUMN)
                + " FROM " + getQuotedFullResolvedTableName(ASSET_RATINGS_TABLE)
                + " WHERE " + quote(USER_ID_COLUMN) + "=? AND " + quote(ASSET_TYPE_COLUMN) + "=? AND "
                + quote(COLLECTION_ID_COLUMN) + "=? AND " + assetIdsFilter;
        // Keeps the order in which the aggregate query returned the assets.
        Map<String, EnterpriseAssetRating> ratingsByAsset = new LinkedHashMap<>();
        try (DSSDBConnection conn = acquireConnection()) {
            try (PreparedStatement ps = conn.prepareNonPersistedStatement(averageRatingsSql)) {
                ps.setString(1, assetType.name());
                ps.setString(2, collectionId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String assetId = rs.getString(1);
                        ratingsByAsset.put(assetId, new EnterpriseAssetRating(null, rs.getDouble(2), rs.getLong(3)));
                    }
                }
            }
            // Runs on the same connection after the aggregates, so it can attach the caller's own
            // rating to entries that already exist.
            try (PreparedStatement ps = conn.prepareNonPersistedStatement(currentUserRatingsSql)) {
                ps.setString(1, userId);
                ps.setString(2, assetType.name());
                ps.setString(3, collectionId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        EnterpriseAssetRating rating = ratingsByAsset.get(rs.getString(1));
                        // Every rated asset already has an aggregate entry from the first query,
                        // since the user's row is counted there. userRating is set only for assets
                        // this user rated.
                        if (rating != null) {
                            rating.userRating = rs.getInt(2);
                        }
                    }
                }
            }
        }
        return ratingsByAsset;
    }

    public void deleteAssetRatings(SupportedEnterpriseAssetType assetType, String collectionId, String assetId) throws SQLException {
        executeDelete(deleteAssetRatings, assetType.name(), collectionId, assetId);
    }

    public void deleteCollectionRatings(String collectionId) throws SQLException {
        executeDelete(deleteCollectionRatings, collectionId);
    }

    public void deleteUserRatings(String userId) throws SQLException {
        executeDelete(deleteUserRatings, userId);
    }

    /**
     * Binds each parameter as a string at positions 1..n in the order given. The caller must pass
     * exactly as many values as the SQL has placeholders, in placeholder order.
     */
    private void executeDelete(String sql, String... parameters) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, sql);
            for (int i = 0; i < parameters.length; i++) {
                ps.setString(i + 1, parameters[i]);
            }
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Used only by the two usage-delete methods, which log errors instead of rethrowing them.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.enterpriseassetlibrarydb.db");
}
