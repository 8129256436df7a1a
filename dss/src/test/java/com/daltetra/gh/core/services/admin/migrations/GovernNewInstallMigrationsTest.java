/*
 * Replays every Java migration that MigrationService holds on a fresh PostgreSQL database, created
 * before the test and dropped after it, and checks the schema and system objects they leave. A
 * DBMigrationDAO subclass wired to that database is what each migration writes through, while a
 * JdbcTemplate on the same data source reads the results back. Migrations run in ascending version
 * order, each given its version folder's sql and sql/finally files sorted by order plus its system
 * folder. The test then stores the last version and checks it reads back.
 */
package com.daltetra.gh.core.services.admin.migrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.MigrationService;
import com.daltetra.gh.core.storage.sql.QueryDslJdbcTemplate;
import com.daltetra.gh.core.storage.sql.admin.DBMigrationDAO;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQueryFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The database part of init-db on a new install: every Java migration of MigrationService, in
 * version order, with the SQL files and system objects the install dir ships, on a database of its
 * own (PostgreSQL on 127.0.0.1:5432, user postgres).
 */
public class GovernNewInstallMigrationsTest {

    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    /**
     * Points at the migration folders from either the repo root or the dss module dir, whichever
     * is the working directory.
     */
    private static final File MIGRATIONS_DIR = new File(System.getProperty("user.dir").endsWith("dss") ? ".." : ".", "003_com/src/main/resources/govern/migrations");
    /**
     * Prefix plus 32 hex characters gives 51, a valid unquoted identifier under PostgreSQL's
     * 63-byte limit; one name serves the whole class.
     */
    private static final String DATABASE = "gh_migrations_test_" + UUID.randomUUID().toString().replace("-", "");

    private static DBMigrationDAO dao;
    private static JdbcTemplate jdbc;

    @BeforeAll
    public static void createDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + DATABASE);
        }
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "postgres");
        jdbc = new JdbcTemplate(dataSource);
        // The instance initializer fills the two fields the DAO queries through, using a
        // PostgreSQL Querydsl configuration on the new database.
        dao = new DBMigrationDAO() {
            {
                querydslJdbcTemplate = new QueryDslJdbcTemplate(dataSource);
                sqlQueryFactory = new SQLQueryFactory(new com.querydsl.sql.Configuration(PostgreSQLTemplates.builder().build()), dataSource);
            }
        };
    }

    @AfterAll
    public static void dropDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
        }
    }

    private static List<MigrationFile> sqlFiles(File folder) {
        // listFiles returns null for a missing folder, so a version without sql or sql/finally
        // yields an empty list.
        File[] files = folder.listFiles(File::isFile);
        List<MigrationFile> migrationFiles = new ArrayList<>();
        if (files != null) {
            // Files for which parseOrNull returns null are dropped instead of failing the run.
            Arrays.stream(files).map(MigrationFile::parseOrNull).filter(Objects::nonNull).forEach(migrationFiles::add);
        }
        // Ascending by order; Long.compare avoids the overflow a subtraction could hit, so files
        // of order 2 and 1 run as 1 then 2.
        migrationFiles.sort((a, b) -> Long.compare(a.order, b.order));
        return migrationFiles;
    }

    @Test
    public void newInstallMigrationsBuildTheSchemaAndTheSystemObjects() throws Exception {
        // No table yet: the schema version is none, which init-db requires before migrating.
        assertNull(dao.getSchemaVersion());

        // JAVA_MIGRATIONS is private and static, so it is read by reflection with a null target.
        Field field = MigrationService.class.getDeclaredField("JAVA_MIGRATIONS");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Long, Migration> migrations = (Map<Long, Migration>) field.get(null);
        long lastVersion = 0;
        // Sorting the keys fixes the run order regardless of the map's iteration order.
        for (Long version : migrations.keySet().stream().sorted().toList()) {
            // For version 15100 this is MIGRATIONS_DIR/V15100, with sql, sql/finally and system
            // beneath it.
            File versionDir = new File(MIGRATIONS_DIR, "V" + version);
            migrations.get(version).execute(true, dao, sqlFiles(new File(versionDir, "sql")), sqlFiles(new File(versionDir, "sql/finally")), new File(versionDir, "system"));
            lastVersion = version;
        }
        // lastVersion stays 0 if the map is empty, and that is then what gets stored.
        dao.setSchemaVersion(lastVersion);
        assertEquals(lastVersion, dao.getSchemaVersion());

        // Key columns come from the JSON the migrations write.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM blueprints WHERE blueprint_id = 'bp.system.user'", Long.class));
        // The ->> operator returns the JSON field as text, so it compares with a Java String.
        assertEquals("ACTIVE", jdbc.queryForObject("SELECT blueprint_version_trace_json->>'status' FROM blueprint_version_traces"
                + " WHERE blueprint_version_trace_blueprint_id = 'bp.system.govern_project' AND blueprint_version_trace_version_id = 'bv.system.default'", String.class));
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM govern_configuration WHERE configuration_item_id = 'default-blueprint-permissions'", Long.class));
        assertEquals(2, jdbc.queryForObject("SELECT count(*) FROM custom_pages WHERE custom_page_id IN ('cp.system.home', 'cp.system.agent-registry')", Long.class));
        // Writes after V11000 leave a revision, each under a migration action.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM blueprint_versions_history h LEFT JOIN history_actions a"
                + " ON a.history_action_id = h._revision_action_id WHERE a.history_action_id IS NULL", Long.class));
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM custom_pages_history WHERE custom_page_id = 'cp.system.home' AND _revision_json->>'operation' = 'ADD'", Long.class));
    }
}
