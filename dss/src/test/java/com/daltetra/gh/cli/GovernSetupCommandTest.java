/*
 * Runs the Govern command line in child JVMs against a temp data dir and a throwaway PostgreSQL
 * database. It writes the installer files, runs __initial-setup-home and checks the folders, admin
 * user and settings it leaves. It then creates the database, runs init-db and checks the stored
 * schema version and two system blueprints. A repeated init-db and a password change for an
 * unknown login must both fail, and the finally block drops the database whatever happened.
 */
package com.daltetra.gh.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Govern command line as the README runs it, each command in a child JVM: __initial-setup-home
 * on a data dir that holds only what the installer writes (dip.properties, install.ini,
 * dss-version.json), then init-db on a database of its own (PostgreSQL on 127.0.0.1:5432, user
 * postgres).
 */
public class GovernSetupCommandTest {

    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    @Test
    public void setupThenInitDbPrepareTheDataDirAndTheDatabase(@TempDir Path dipHome) throws Exception {
        // Dashes are stripped so the name is a plain unquoted identifier; the prefix plus 32 hex
        // characters makes 44, inside PostgreSQL's 63-byte name limit.
        String database = "gh_cli_test_" + UUID.randomUUID().toString().replace("-", "");
        // Files.writeString does not create parent folders, so config must exist first.
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "psql.jdbc.url=jdbc:postgresql://127.0.0.1:5432/" + database
                + "\npsql.jdbc.user=postgres\npsql.jdbc.password=postgres\n");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = govern\n");
        Files.writeString(dipHome.resolve("dss-version.json"), "{\"product_version\": \"15.1.0\", \"conf_version\": \"15100\"}");
        // Climbs to the first ancestor holding 003_com, so the test works from the repo root or a
        // module dir; with no such ancestor getParent reaches null and resolve throws.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        Map<String, String> env = Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString());

        // Setup runs before the database is created, so a zero exit here shows it needs only the
        // data dir.
        ChildJvm setup = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", "__initial-setup-home");
        // The child's output is the failure message, so a nonzero exit shows what the CLI printed.
        assertEquals(0, setup.process.exitValue(), setup.output());
        for (String dir : new String[] {"caches", "config", "lib", "run", "tmp"}) {
            assertTrue(Files.isDirectory(dipHome.resolve(dir)), dir);
        }
        String users = Files.readString(dipHome.resolve("config/users.json"));
        // (?s) lets . cross newlines, so the admin login and its administrators group may sit on
        // separate lines, in that order.
        assertTrue(users.matches("(?s).*\"login\": \"admin\".*\"groups\": \\[\\s*\"administrators\"\\s*].*"), users);
        assertTrue(users.contains("\"password\": \"pbkdf2_sha256:"), "the admin's password is stored hashed");
        assertTrue(Files.readString(dipHome.resolve("config/general-settings.json")).contains("\"nodeName\": \"Daltetra Govern\""));

        // CREATE DATABASE is sent over a connection to another database, here postgres.
        try (Connection connection = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database);
        }
        try {
            ChildJvm initDb = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", "init-db");
            assertEquals(0, initDb.process.exitValue(), initDb.output());
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "postgres");
                 Statement statement = connection.createStatement()) {
                ResultSet version = statement.executeQuery("SELECT max(version) FROM govern_schema_version");
                assertTrue(version.next());
                // The expected version equals the conf_version written into dss-version.json
                // above.
                assertEquals(15100, version.getLong(1));
                ResultSet blueprints = statement.executeQuery("SELECT count(*) FROM blueprints WHERE blueprint_id IN ('bp.system.user', 'bp.system.govern_project')");
                assertTrue(blueprints.next());
                assertEquals(2, blueprints.getInt(1));
            }
            // init-db only runs on a database that holds no schema yet.
            ChildJvm again = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", "init-db");
            assertNotEquals(0, again.process.exitValue());
            assertTrue(again.output().contains("The schema version is not none (version found = 15100)"), again.output());
            // The migrated database holds no user named nobody, so the command must fail.
            ChildJvm password = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", "user-set-password", "nobody", "pw");
            assertNotEquals(0, password.process.exitValue());
            assertTrue(password.output().contains("User does not exist: nobody"), password.output());
        } finally {
            try (Connection connection = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement statement = connection.createStatement()) {
                // FORCE ends sessions still connected to the database and IF EXISTS keeps cleanup
                // from failing; this runs even when an assertion above fails.
                statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            }
        }
    }
}
