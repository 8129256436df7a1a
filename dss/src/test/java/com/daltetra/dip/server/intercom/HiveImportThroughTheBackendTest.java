/*
 * Creates a project and an HDFS connection on the shared backend, then runs the dku command line
 * in a child JVM to import table sales from database default into project HIVEIMPORT. The command
 * must exit with 0 even though the table's import fails. Its printed table must show sales as
 * FAILED, with sales as the dataset name. The connection is deleted in finally because the backend
 * is shared with other tests.
 */
package com.daltetra.dip.server.intercom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dip.testutil.SharedBackend;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * dku hive-import asks the backend's privileged intercom to import tables of a Hive database: their candidates are
 * computed on an HDFS connection by the connections import, which reads each table's schema from HiveServer2 (none
 * here: each table answers its failure).
 */
class HiveImportThroughTheBackendTest {
    @Test
    void hiveImportComputesTheCandidatesOfTheTablesThroughTheBackend() throws Exception {
        BackendProcess dss = SharedBackend.get();
        assertEquals(200, dss.post("api/projects/create", "projectKey=HIVEIMPORT&name=HIVEIMPORT").statusCode());
        String hdfs = "{\"name\":\"hive_import_hdfs\",\"type\":\"HDFS\",\"usableBy\":\"ALL\",\"allowManagedDatasets\":true,\"params\":{\"root\":\"/\"}}";
        assertEquals(200, dss.post("api/admin/connections/save", "data=" + URLEncoder.encode(hdfs, StandardCharsets.UTF_8)).statusCode());
        try {
            Path root = Path.of("").toAbsolutePath();
            while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
            // The child JVM learns the shared backend's home, the installation under 003_com and
            // the backend's port through its environment.
            ChildJvm dku = ChildJvm.run(root.toFile(), Map.of("DIP_HOME", dss.dipHome.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(),
                    "DKU_BACKEND_PORT", Integer.toString(dss.port)), 300, DKU.class.getName(), "hive-import", "default", "HIVEIMPORT", "sales");
            String out = dku.output();
            // The captured output serves as the failure message, so a non-zero exit shows what the
            // command printed.
            assertEquals(0, dku.process.exitValue(), out);
            // (?s) lets .* span several lines. The pattern requires the header line of the result
            // table, followed by a sales row marked FAILED whose message starts with the
            // importability check failure.
            assertTrue(out.matches("(?s).*\\n# Table +OK +Dataset +Message *\\nsales +FAILED +sales +Could not check importability of table: .*"), out);
        } finally {
            // The connection name is sent as a one-element JSON array.
            dss.post("api/admin/connections/delete", "data=" + URLEncoder.encode("[\"hive_import_hdfs\"]", StandardCharsets.UTF_8));
        }
    }
}
