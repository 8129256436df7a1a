/*
 * Loads a directory of per-table and per-sequence CSV files into the current schema of the
 * database. getDumpVersion only reads the schema version file. reloadDB truncates and refills each
 * base table that has a file through PostgreSQL's COPY, then resets each sequence that has a file
 * with setval, and may then tag the database as imported from a diagnosis. Every file's header is
 * read with readHeader first, which leaves the reader on the first data row. Table and sequence
 * names reach SQL only through quote.
 */
package com.daltetra.gh.core.storage.sql.admin;

import static com.daltetra.gh.core.storage.sql.model.QGovernConfiguration.governConfiguration;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.postgresql.PGConnection;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.stereotype.Repository;

/**
 * A dump of a Govern database is a directory with one CSV file per table, TABLE.csv, whose header
 * line names its columns (as psql's {@code \copy TABLE TO 'TABLE.csv' CSV HEADER} writes it, the
 * generated columns left out), and one per sequence, SEQUENCE.csv, with its last_value and
 * is_called ({@code \copy (SELECT * FROM SEQUENCE) TO 'SEQUENCE.csv' CSV HEADER}). Its schema
 * version is the highest in govern_schema_version.csv.
 */
@Repository
public class DBDumpDAO extends AbstractPostgreSQLClient implements IDBDumpDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.admin.db-dump");

    private static final String SCHEMA_VERSION_TABLE = "govern_schema_version";

    /**
     * Returns the largest value of the version column over the file's non-blank rows, so rows 3, 7
     * and 5 give 7. A missing file, a header without a version column or a file with no data rows
     * ends in IOException, and a value that is not a whole number throws NumberFormatException.
     */
    public static Long getDumpVersion(File sourceDir) throws IOException {
        File file = new File(sourceDir, SCHEMA_VERSION_TABLE + ".csv");
        if (!file.isFile()) {
            throw new IOException("Not a Govern database dump: " + file + " is missing");
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            int column = readHeader(reader).indexOf("version");
            Long version = null;
            // When the header has no version column, column is -1 and the loop doesn't run, so
            // version stays null and the check below reports the file.
            for (String line = reader.readLine(); column >= 0 && line != null; line = reader.readLine()) {
                if (!line.isBlank()) {
                    long lineVersion = Long.parseLong(line.split(",")[column].trim());
                    version = version == null ? lineVersion : Math.max(version, lineVersion);
                }
            }
            if (version == null) {
                throw new IOException("No schema version in " + file);
            }
            return version;
        }
    }

    /**
     * The rows of each table that has a file in the dump replace the table's rows; the schema
     * version, set by the migration to the dump's version, is not reloaded.
     */
    @Override
    @GHWriteTransaction
    public void reloadDB(File sourceDir, boolean excludeHistory, boolean noDiagDb) throws IOException {
        List<String> tables = querydslJdbcTemplate.queryForList("SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = current_schema() AND table_type = 'BASE TABLE' ORDER BY table_name", String.class);
        for (String table : tables) {
            File file = new File(sourceDir, table + ".csv");
            boolean history = table.equals("history_actions") || table.endsWith("_history");
            // The schema version table is not overwritten, and a table with no file keeps its
            // rows. With excludeHistory set, history_actions and each table ending in _history
            // keep their rows too.
            if (table.equals(SCHEMA_VERSION_TABLE) || !file.isFile() || (excludeHistory && history)) {
                continue;
            }
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                List<String> columns = readHeader(reader);
                List<String> tableColumns = querydslJdbcTemplate.queryForList("SELECT column_name FROM information_schema.columns"
                        + " WHERE table_schema = current_schema() AND table_name = ? AND is_generated = 'NEVER'", String.class, table);
                // Each header column must be a non-generated column of this table, so an unknown
                // column stops the reload before this table is truncated. Table columns missing
                // from the header are left to COPY, which fills them with their defaults.
                if (columns.isEmpty() || !tableColumns.containsAll(columns)) {
                    throw new IOException("The columns " + columns + " of " + file + " are not columns of table " + table + " " + tableColumns);
                }
                querydslJdbcTemplate.execute("TRUNCATE " + quote(table));
                // There is no HEADER option because readHeader has already consumed the header
                // line, so COPY reads only data rows from the same reader. Column names are quoted
                // so that mixed-case or reserved names keep working.
                String copy = "COPY " + quote(table) + " (" + columns.stream().map(DBDumpDAO::quote).collect(Collectors.joining(", ")) + ") FROM STDIN WITH (FORMAT csv)";
                // ConnectionCallback can't throw IOException, so a copy failure leaves wrapped in
                // UncheckedIOException. copyIn returns the number of rows loaded, which is then
                // logged.
                Long rows = querydslJdbcTemplate.execute((ConnectionCallback<Long>) connection -> {
                    try {
                        return connection.unwrap(PGConnection.class).getCopyAPI().copyIn(copy, reader);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                logger.infoV("Reloaded %s rows into %s", rows, table);
            }
        }

        List<String> sequences = querydslJdbcTemplate.queryForList("SELECT sequence_name FROM information_schema.sequences"
                + " WHERE sequence_schema = current_schema()", String.class);
        for (String sequence : sequences) {
            File file = new File(sourceDir, sequence + ".csv");
            if (!file.isFile()) {
                continue;
            }
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                List<String> columns = readHeader(reader);
                String line = reader.readLine();
                // Only the first row after the header is used, and it must exist along with the
                // last_value and is_called columns.
                if (line == null || !columns.contains("last_value") || !columns.contains("is_called")) {
                    throw new IOException("No last_value and is_called in " + file);
                }
                String[] values = line.split(",");
                long lastValue = Long.parseLong(values[columns.indexOf("last_value")].trim());
                String isCalled = values[columns.indexOf("is_called")].trim();
                // With is_called true, the next nextval returns last_value + 1, and with false it
                // returns last_value itself, so last_value 42 with t gives 43. Only t, as psql
                // writes it, or true count as true. The name is quoted before the regclass cast so
                // it resolves with its case as written.
                querydslJdbcTemplate.queryForObject("SELECT setval(?::regclass, ?, ?)", Long.class, quote(sequence), lastValue,
                        isCalled.equals("t") || isCalled.equals("true"));
            }
        }

        // A database reloaded from a diagnosis is tagged, so that its hooks and actions don't run
        // (written as the reloaded rows are, with no history)
        if (!noDiagDb) {
            DkuInternalSettingsGovernConfiguration settings = new DkuInternalSettingsGovernConfiguration();
            settings.databaseImportedFromDiagnosis = true;
            // Deleting any row with this id first lets the insert succeed whether or not the dump
            // brought such a row, and the tagged settings replace it.
            querydslJdbcTemplate.update(sqlQueryFactory.delete(governConfiguration).where(governConfiguration.configurationItemId.eq(settings.getId())));
            querydslJdbcTemplate.update(sqlQueryFactory.insert(governConfiguration)
                    .columns(governConfiguration.configurationItemId, governConfiguration.configurationItemJson)
                    .values(settings.getId(), QueryBuilderUtils.toJsonbAsExpression(settings)));
        }
    }

    /**
     * Splits the first line on commas, trims each name and strips double quotes, so "a", b gives
     * [a, b]; an empty file gives an empty list. The reader is left on the line after the header.
     */
    private static List<String> readHeader(BufferedReader reader) throws IOException {
        String header = reader.readLine();
        List<String> columns = new ArrayList<>();
        if (header != null) {
            for (String column : header.split(",")) {
                columns.add(column.trim().replace("\"", ""));
            }
        }
        return columns;
    }

    private static String quote(String identifier) {
        // Doubles each embedded double quote and wraps the whole name in double quotes, so my"t
        // becomes "my""t".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
