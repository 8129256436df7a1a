/*
 * Wraps PostgreSQL schema-migration and maintenance work behind IDBMigrationDAO, building QueryDSL
 * statements with the inherited sqlQueryFactory and running them through querydslJdbcTemplate. A
 * migration run reads the current version, executes migration files, records new versions, and can
 * rewrite stored JSON documents in place through migrateObjects. Every method turns a Spring
 * DataAccessException into an IOException with the same connection message, so callers get one
 * checked exception type whatever the database error was. The one exception is getSchemaVersion,
 * which returns null for a missing version table.
 */
package com.daltetra.gh.core.storage.sql.admin;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;
import com.google.common.collect.Iterators;
import com.google.gson.JsonObject;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.Stream;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class DBMigrationDAO extends AbstractPostgreSQLClient implements IDBMigrationDAO {

    /**
     * Rows per partition in migrateObjects and also the JDBC batch size, so each partition is sent
     * to the database as exactly one batch.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Runs in its own transaction and suspends any transaction the caller has open. The error
     * raised when the version table does not exist therefore stays outside the caller's
     * transaction, which PostgreSQL would otherwise mark as aborted.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long getSchemaVersion() throws IOException {
        try {
            // Ordering by version descending with limit 1 yields the highest recorded version;
            // rows 3, 7 and 5 give 7.
            SQLQuery<Long> query = sqlQueryFactory
                .select(QGovernSchemaVersion.governSchemaVersion.version)
                .from(QGovernSchemaVersion.governSchemaVersion)
                .orderBy(QGovernSchemaVersion.governSchemaVersion.version.desc())
                .limit(1);
            return querydslJdbcTemplate.queryForObject(query, Long.class);
        } catch(DataAccessException e) {
            final Throwable cause = e.getCause();
            // The undefined-table SQL state means the version table has not been created yet, so
            // null reports a database without a schema rather than a failure. Any other cause,
            // including errors unrelated to the connection, becomes the generic IOException.
            if (cause instanceof PSQLException && PSQLState.UNDEFINED_TABLE.getState().equals(((PSQLException) cause).getSQLState())) {
                return null;
            } else {
                throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
            }
        }
    }

    /**
     * Inserts a new row instead of updating one, so versions accumulate and getSchemaVersion picks
     * the largest. There is no REQUIRES_NEW here, so the insert joins whatever transaction is
     * active.
     */
    @Override
    public void setSchemaVersion(long version) throws IOException {
        try {
            SQLInsertClause query = sqlQueryFactory
                .insert(QGovernSchemaVersion.governSchemaVersion)
                .columns(QGovernSchemaVersion.governSchemaVersion.version)
                .values(version);
            querydslJdbcTemplate.update(query);
        } catch(DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Override
    public void runMigration(MigrationFile migrationFile) throws IOException {
        try {
            // The whole file is decoded as UTF-8 and sent as one SQL
            // string. A read failure surfaces as the IOException from Files, not as the connection
            // message.
            final String sql = new String(Files.readAllBytes(migrationFile.file.toPath()), StandardCharsets.UTF_8);
            // The content goes in a single execute call, so a file holding several statements
            // depends on the driver accepting them as one string.
            querydslJdbcTemplate.execute(sql);
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    /**
     * Returns the text of PostgreSQL's version() function, a descriptive string rather than a
     * number.
     */
    @Override
    public String getDatabaseVersion() throws IOException {
        try {
            return querydslJdbcTemplate.queryForObject("SELECT version()", String.class);
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Override
    public void executeAnalyze() throws IOException {
        try {
            // ANALYZE with no table name refreshes planner statistics for every table in the
            // current database that the user may analyze.
            querydslJdbcTemplate.execute("ANALYZE");
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    /**
     * Returns the same template the DAO uses, so the caller's statements share its data source.
     */
    @Override
    public JdbcTemplate getJdbcTemplate() {
        return this.querydslJdbcTemplate;
    }

    /**
     * Rewrites every JSON document in one column. Each row's JSON is parsed and passed through
     * objectModifier, then written back to the row whose idExpr equals the id that
     * idGetterAfterModification reads from the modified object. The table, idExpr and jsonColumn
     * strings are inserted verbatim into the SQL text, and jsonColumn must also match the result
     * column name read from each row. The id is bound as a string, so idExpr has to compare as
     * text.
     */
    public void migrateObjects(String table, String idExpr, String jsonColumn, Function<JsonObject, JsonObject> objectModifier, Function<JsonObject, String> idGetterAfterModification) throws IOException {
        // FOR UPDATE locks the selected rows for the enclosing transaction, so they cannot change
        // between the read and the rewrite.
        final String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);
        final String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s = (?)", table, jsonColumn, idExpr);

        // The stream reads rows lazily, and try-with-resources closes it, releasing the underlying
        // result set even when an update fails.
        try (Stream<JsonObject> selectStream = querydslJdbcTemplate.queryForStream(sqlSelectAll, (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))) {
            Iterator<JsonObject> selectIterator = selectStream.map(objectModifier).iterator();

            // Partitioning keeps at most 100 modified objects in memory at once; 250 rows give
            // batches of 100, 100 and 50, each sent by its own batchUpdate.
            Iterators.partition(selectIterator, BATCH_SIZE)
                .forEachRemaining(listToUpdate -> {
                    querydslJdbcTemplate.batchUpdate(sqlUpdate, listToUpdate, BATCH_SIZE,
                        (ps, toUpdate) -> {
                        // Parameter 1 is the serialized modified object, which the statement casts
                        // to jsonb; parameter 2 is its id for the WHERE clause.
                        ps.setString(1, JSON.json(toUpdate));
                        ps.setString(2, idGetterAfterModification.apply(toUpdate));
                    });
                });
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

}
