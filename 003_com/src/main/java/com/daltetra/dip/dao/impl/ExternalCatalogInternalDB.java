/*
 * Keeps user-editable description and tag metadata for external tables in an internal SQL
 * database, one row per table key string. At startup the post-construct hook calls create(), and
 * initDB builds the table and its key index when the stored schema version is 0. updateDSSMetadata
 * replaces a row by deleting and re-inserting it on one connection, then commits once.
 * getDSSMetadata reads the row back by the same key string and decodes the tag list from JSON.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ExternalCatalogInternalDB extends AbstractDSSDBService {

    private static final String DB_NAME = "external_tables";
    /**
     * Schema version passed to the base service; initDB only has a branch for an empty database
     * (version 0), so no other version triggers any schema change here.
     */
    private static final int SCHEMA_VERSION = 1;

    public ExternalCatalogInternalDB() {
        super(ApplicationConfigurator.getFile("data-catalog", DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, false);
    }

    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        // Only a database with no schema yet gets the table and its index; for any later stored
        // version this method does nothing.
        if(currentSchemaVersion == 0) {
            try (Statement st = conn.createStatement()) {
                CreateTableQueryBuilder.createTable(resolveTable(TABLE_DSS_METADATA))
                        .addColumns(COLUMNS_DSS_METADATA)
                        .execute(st, getDialect());

                // Indexes TABLE_KEY, the column that both the delete and the select in this class
                // filter on.
                CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(TABLE_DSS_METADATA))
                        .addColumns(TABLE_KEY_COLUMN)
                        .execute(st, getDialect());
            } catch (SQLException e) {
                // Wrapped with a misc error code; the original SQLException is kept as the cause.
                throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
            }
        }
    }

    /**
     * Value object for one table's metadata; tags starts as an empty list so callers can add tags
     * without a null check.
     */
    public static class ExternalTableDSSMetadata {
        public String description;
        public List<String> tags = new ArrayList<>();
    }

    private static Logger logger = Logger.getLogger("dku.catalog.externaltables.dao");

    public static final String TABLE_DSS_METADATA = "DSS_METADATA";
    private static final String TABLE_KEY_COLUMN = "TABLE_KEY";
    private static final String DESCRIPTION_COLUMN = "DESCRIPTION";
    private static final String TAGS_COLUMN = "TAGS";

    /**
     * The column order here is also the insert column order, so parameter indexes 1, 2 and 3 in
     * updateDSSMetadata map to key, description and tags. Reordering this array would shift the
     * stored values. Tags are held as JSON text, hence STRING.
     */
    private static final SchemaColumn COLUMNS_DSS_METADATA[] = new SchemaColumn[]{
            new SchemaColumn(TABLE_KEY_COLUMN, Type.STRING),
            new SchemaColumn(DESCRIPTION_COLUMN, Type.STRING),
            new SchemaColumn(TAGS_COLUMN, Type.STRING)
    };

    /**
     * These SQL strings are built once per instance, after the superclass constructor has run,
     * because they call the base service's instance methods for table names, quoting and dialect.
     */
    private final String delete = "DELETE FROM " + getQuotedFullResolvedTableName(TABLE_DSS_METADATA) + " WHERE " + quote(TABLE_KEY_COLUMN) + " = ?";
    private final String insert = InsertQueryBuilder.insertInto(resolveTable(TABLE_DSS_METADATA))
            .addColumns(COLUMNS_DSS_METADATA)
            .toSQL(getDialect());

    /**
     * Acts as an upsert: any existing row for the key is removed first, so repeated calls leave a
     * single row. Both statements use the same connection and one commit follows the insert.
     */
    public void updateDSSMetadata(DatabaseObjectKey key, ExternalTableDSSMetadata metadata) throws SQLException {
        try(DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, delete);
            ps.setString(1, key.toKey());
            ps.execute();

            ps = getPreparedStatement(conn, insert);
            ps.setString(1, key.toKey());
            ps.setString(2, metadata.description);
            // Tags are stored as one JSON text, for example ["pii","sales"], which getDSSMetadata
            // parses back into a list.
            ps.setString(3, JSON.json(metadata.tags));
            ps.execute();
            conn.commit();

        } catch(Exception e) {
            // Logs and rethrows the same exception; the commit on the line above is skipped when
            // either statement fails.
            logger.error("Failed to update table data", e);
            throw e;
        }
    }

    /**
     * Returns null when no row matches the key.
     */
    public ExternalTableDSSMetadata getDSSMetadata(DatabaseObjectKey tableKey) throws SQLException {
        ExternalTableDSSMetadata ret = null;
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(TABLE_DSS_METADATA), TABLE_DSS_METADATA);
        sqb.select("*");
        // Compares TABLE_KEY to a single positional parameter, which is bound to the key string
        // below.
        sqb.where(new ExpressionBuilder.ExpressionBuilderFactory().parameterizedColumnOperation(TABLE_KEY_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        try (
            DSSDBConnection conn = acquireConnection();
            PreparedStatement statement = conn.prepareNonPersistedStatement(sqb.toSQL(getDialect()));
        ) {
            statement.setString(1, tableKey.toKey());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first matching row is read; the break ends the loop after it, so any
                // further rows for the same key are ignored.
                while (resultSet.next()) {
                    ret = new ExternalTableDSSMetadata();
                    ret.description = resultSet.getString("description");
                    ret.tags = JSON.parse(resultSet.getString("tags"), JSON.StringList.class);
                    break;
                }
            }
        }
        return ret;
    }

}
