/*
 * Sets up a data dir with Hadoop enabled and points metastore synchronization at the DSS_INTERNAL
 * flavor. It writes project P1 by hand with two datasets over the same CSV folder, using one
 * shared format and schema. Running the command on the Filesystem dataset must fail with exit code
 * 1. Running it on the HDFS dataset must store a row in the H2 hive-catalog database, whose
 * storage descriptor holds the file: location and the bigint column.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * hive-metastore-synchronize with the DSS internal catalog as the metastore: an HDFS dataset (Hadoop's local
 * filesystem, through the connections that __enable-hadoop adds) gets its Hive table there; a filesystem
 * dataset is refused.
 */
public class HiveMetastoreSynchronizeCommandTest {
    @TempDir
    Path dipHome;

    @Test
    public void synchronizesAnHdfsDatasetIntoTheInternalCatalog(@TempDir Path data) throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        // Put into env before __enable-hadoop runs, because that command refuses to run without
        // it.
        dku.env.put("DKU_HADOOP_ENABLED", "true");
        dku.ok("__enable-hadoop", "false");
        JsonObject gs = JsonParser.parseString(dku.read("config/general-settings.json")).getAsJsonObject();
        gs.getAsJsonObject("metastoreCatalogsSettings").getAsJsonObject("synchronizeTo").addProperty("flavor", "DSS_INTERNAL");
        // The edited settings are written back whole, replacing the file the setup made.
        Files.writeString(dipHome.resolve("config/general-settings.json"), gs.toString());

        Files.writeString(data.resolve("cities.csv"), "city,pop\nParis,2100000\n");
        Path datasets = Files.createDirectories(dipHome.resolve("config/projects/P1/datasets"));
        // resolve("../params.json") places params.json in the P1 folder, one level above datasets.
        Files.writeString(datasets.resolve("../params.json"), "{\"projectKey\": \"P1\"}");
        // The shared tail of both dataset files, which closes their JSON object. pop is declared
        // bigint, which the assertion on the storage descriptor checks.
        String csv = "\"formatType\": \"csv\", \"formatParams\": {\"style\": \"escape_only_no_quote\", \"separator\": \",\", \"parseHeaderRow\": true, \"charset\": \"utf8\"},"
                + " \"schema\": {\"columns\": [{\"name\": \"city\", \"type\": \"string\"}, {\"name\": \"pop\", \"type\": \"bigint\"}]}, \"partitioning\": {\"dimensions\": []}}";
        Files.writeString(datasets.resolve("cities.json"), "{\"type\": \"HDFS\", \"params\": {\"connection\": \"hdfs_root\", \"path\": \"" + data
                + "\", \"metastoreSynchronizationEnabled\": true, \"hiveDatabase\": \"default\", \"hiveTableName\": \"cities\"}, " + csv);
        Files.writeString(datasets.resolve("local.json"), "{\"type\": \"Filesystem\", \"params\": {\"connection\": \"filesystem_root\", \"path\": \"" + data + "\"}, " + csv);

        // P1.local has type Filesystem, so the command refuses it before any catalog write.
        ChildJvm refused = dku.run("hive-metastore-synchronize", "P1.local");
        assertEquals(1, refused.process.exitValue());
        assertTrue(refused.output().contains("Dataset P1.local is not a HDFS dataset"), refused.output());

        dku.ok("hive-metastore-synchronize", "P1.cities");
        // The H2 URL takes the file path without its .mv.db suffix.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dipHome.resolve("databases/hive-catalog"), "", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT DB_NAME, TABLE_NAME, STORAGE_DESCRIPTOR FROM HIVE_TABLES WHERE DATASET_NAME = 'cities'")) {
            assertTrue(rs.next());
            assertEquals("default.cities", rs.getString(1) + "." + rs.getString(2));
            // hdfs_root goes through Hadoop's local filesystem, so the location is file: followed
            // by the raw data path.
            assertTrue(rs.getString(3).contains("\"location\":\"file:" + data + "\""), rs.getString(3));
            assertTrue(rs.getString(3).contains("{\"name\":\"pop\",\"type\":\"bigint\"}"), rs.getString(3));
        }
    }
}
