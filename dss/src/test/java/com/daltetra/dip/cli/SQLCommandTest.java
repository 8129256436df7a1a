/*
 * Adds a pg connection to connections.json that uses the PostgreSQL driver jar from the test
 * classpath. It declares dataset P1.t over a new table with a unique name, and fills that table
 * with two rows. sql is expected to print a header and then rows, tab-separated and quoted.
 * sql-table-schema is expected to print a CREATE TABLE built from the dataset schema. The table is
 * dropped whether or not the checks pass.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sql and sql-table-schema on a PostgreSQL connection. Needs PostgreSQL on 127.0.0.1:5432 with user
 * postgres, password postgres.
 */
public class SQLCommandTest {
    @TempDir
    Path dipHome;

    @Test
    public void queriesAndPrintsTheTableSchema() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        // The nanoTime suffix keeps the table name unique across runs on the same server.
        String table = "dku_cli_test_" + System.nanoTime();
        // The first classpath entry containing postgresql is taken to be the driver jar, and its
        // folder becomes jarsDirectory for CUSTOM driver mode. orElseThrow fails the test if no
        // entry matches.
        String driverDir = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.contains("postgresql")).findFirst().map(p -> new File(p).getParent()).orElseThrow();
        JsonObject connections = JsonParser.parseString(dku.read("config/connections.json")).getAsJsonObject();
        connections.getAsJsonObject("connections").add("pg", JsonParser.parseString("{\"type\": \"PostgreSQL\", \"params\": {\"host\": \"127.0.0.1\","
                + " \"port\": 5432, \"db\": \"postgres\", \"user\": \"postgres\", \"password\": \"postgres\", \"driverMode\": \"CUSTOM\","
                + " \"jarsDirectory\": \"" + driverDir + "\"}}"));
        Files.writeString(dipHome.resolve("config/connections.json"), connections.toString());
        Path datasets = Files.createDirectories(dipHome.resolve("config/projects/P1/datasets"));
        // resolve("../params.json") places the project file in P1, above datasets.
        Files.writeString(datasets.resolve("../params.json"), "{\"projectKey\": \"P1\"}");
        // maxLength 20 on name matches the varchar(20) column created below.
        Files.writeString(datasets.resolve("t.json"), "{\"type\": \"PostgreSQL\", \"params\": {\"connection\": \"pg\", \"mode\": \"table\", \"schema\": \"public\","
                + " \"table\": \"" + table + "\"}, \"schema\": {\"columns\": [{\"name\": \"name\", \"type\": \"string\", \"maxLength\": 20}, {\"name\": \"age\", \"type\": \"int\"}]}}");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + table + " (name varchar(20), age int)");
            st.execute("INSERT INTO " + table + " VALUES ('alice', 31), ('bob', 42)");
            try {
                String out = dku.ok("sql", "pg", "-e", "SELECT name, age FROM " + table + " ORDER BY age DESC");
                // The header comes first, then one line per row, with every value quoted, even the
                // ints. ORDER BY age DESC puts bob (42) before alice (31).
                assertTrue(out.contains("\"name\"\t\"age\"\n\"bob\"\t\"42\"\n\"alice\"\t\"31\"\n"), out);

                out = dku.ok("sql-table-schema", "P1.t");
                // The int column of the dataset schema is printed as integer.
                assertTrue(out.contains("CREATE TABLE \"public\".\"" + table + "\" (\n\t\"name\" varchar(20),\n\t\"age\" integer\n)"), out);
            } finally {
                // In finally, so the table is dropped even when an assertion fails.
                st.execute("DROP TABLE " + table);
            }
        }
    }
}
