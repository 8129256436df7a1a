package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's internal commands on a data dir made by the setup: graphics export, monitoring from
 * install.ini, Spark and Hadoop, each written into the general settings; the import of the internal H2
 * databases into an external PostgreSQL one; an unknown command is refused.
 */
public class InternalCommandsTest {
    @TempDir
    Path dipHome;

    @Test
    public void enablesFeaturesInTheGeneralSettings() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);

        dku.ok("__enable-graphics-export");
        assertTrue(settings(dku).get("graphicsExportsEnabled").getAsBoolean());

        // the collectd section of install.ini: an interval of 90 s is kept in whole minutes
        Files.writeString(dipHome.resolve("install.ini"), "\n[collectd]\ngraphite_server = 127.0.0.1:2003\nprefix = dss\ninterval = 90\n",
                StandardOpenOption.APPEND);
        dku.ok("__set-monitoring-config");
        JsonObject gs = settings(dku);
        assertEquals("127.0.0.1:2003", gs.get("graphiteServerUrl").getAsString());
        assertEquals("dss.backend.", gs.get("graphiteMetricPrefix").getAsString());
        assertEquals(1, gs.get("graphiteReportingDelay").getAsInt());

        dku.ok("__enable-spark", "0", "1");
        JsonObject spark = settings(dku).getAsJsonObject("sparkSettings");
        assertTrue(spark.get("sparkEnabled").getAsBoolean());
        assertEquals("default", spark.getAsJsonArray("executionConfigs").get(0).getAsJsonObject().get("name").getAsString());

        ChildJvm refused = dku.run("__enable-hadoop", "false");
        assertEquals(1, refused.process.exitValue());
        assertTrue(refused.output().contains("Hadoop  not enabled"), refused.output());
        dku.env.put("DKU_HADOOP_ENABLED", "true");
        dku.ok("__enable-hadoop", "false");
        assertTrue(dku.read("config/connections.json").contains("\"hdfs_managed\""));
        assertTrue(settings(dku).getAsJsonObject("hiveSettings").get("enabled").getAsBoolean());
        // run again on the hdp flavor, with nothing else to change: Hive charting is saved
        dku.env.put("DKU_HADOOP_FLAVOR", "hdp");
        dku.ok("__enable-hadoop", "false");
        assertTrue(settings(dku).getAsJsonObject("hiveSettings").get("canChart").getAsBoolean());

        ChildJvm unknown = dku.run("no-such-command");
        assertEquals(1, unknown.process.exitValue());
        assertTrue(unknown.output().contains("Unrecognized command : no-such-command"), unknown.output());
    }

    /** Needs the PostgreSQL server of .ci/run (127.0.0.1:5432, postgres/postgres): the test makes and drops its own database. */
    @Test
    public void importsTheInternalH2DatabasesIntoPostgreSQL() throws Exception {
        // a data dir that the backend ran on: its internal databases hold their tables, the project's timeline a row
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of())) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        }
        DkuRunner dku = new DkuRunner(dipHome);
        ChildJvm refused = dku.run("__import_h2_to_external");
        assertEquals(1, refused.process.exitValue());
        assertTrue(refused.output().contains("DSS is configured in H2 database mode"), refused.output());

        String db = "dku_import_" + System.nanoTime();
        String driverDir = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.contains("postgresql")).findFirst().map(p -> new File(p).getParent()).orElseThrow();
        JsonObject gs = settings(dku);
        gs.getAsJsonObject("internalDatabase").add("connection", JsonParser.parseString("{\"type\": \"PostgreSQL\", \"params\": {\"host\": \"127.0.0.1\","
                + " \"port\": 5432, \"db\": \"" + db + "\", \"user\": \"postgres\", \"password\": \"postgres\", \"driverMode\": \"CUSTOM\","
                + " \"jarsDirectory\": \"" + driverDir + "\"}}"));
        gs.getAsJsonObject("internalDatabase").addProperty("tableNamePrefix", "DSS_");
        Files.writeString(dipHome.resolve("config/general-settings.json"), gs.toString());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + db);
            try {
                dku.ok("__import_h2_to_external");
                try (Connection target = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "postgres");
                        Statement q = target.createStatement()) {
                    // every internal database has its tables, the two notification stores included, and its schema version
                    ResultSet rs = q.executeQuery("SELECT \"INTERNAL_ID\" FROM \"DSS_DSS_SCHEMA_INFO\"");
                    Set<String> copied = new HashSet<>();
                    while (rs.next()) {
                        copied.add(rs.getString(1));
                    }
                    assertTrue(copied.containsAll(List.of("jobs", "PERSISTENT_NOTIFICATIONS_NOTIFICATIONS", "USER_OFFLINE_QUEUES_NOTIFICATIONS", "timeline", "dss_usage")), copied.toString());
                    q.executeQuery("SELECT * FROM \"DSS_USER_OFFLINE_QUEUES_NOTIFICATIONS\", \"DSS_PERSISTENT_NOTIFICATIONS_NOTIFICATIONS\", \"DSS_JOB\"");
                    rs = q.executeQuery("SELECT count(*) FROM \"DSS_TIMELINE_ITEM\" WHERE \"PROJECT_KEY\" = 'P1'");
                    rs.next();
                    assertTrue(rs.getInt(1) > 0);
                }
            } finally {
                st.execute("DROP DATABASE " + db + " WITH (FORCE)");
            }
        }
    }

    private static JsonObject settings(DkuRunner dku) throws Exception {
        return JsonParser.parseString(dku.read("config/general-settings.json")).getAsJsonObject();
    }
}
