/*
 * Runs the home setup on an empty data dir and reads back the files it makes. These are users.json
 * with one hashed admin, the general settings, connections.json with its managed filesystem root,
 * the config key and shared secret, and one H2 file per internal database. A second test runs an
 * unknown command on a bare data dir and expects exit code 1 with its message.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code dku __initial-setup-home} makes a data dir that the backend starts on. */
public class InitialSetupHomeTest {
    @TempDir
    Path dipHome;

    @Test
    public void makesTheDataDir() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);

        JsonObject users = JsonParser.parseString(dku.read("config/users.json")).getAsJsonObject();
        // The first user in the array is the one checked, so the admin must come first.
        JsonObject admin = users.getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("admin", admin.get("login").getAsString());
        // Only the hash prefix is checked, since the hashed value changes on every run.
        assertTrue(admin.get("password").getAsString().startsWith("pbkdf2_sha256:"));
        assertEquals("administrators", admin.getAsJsonArray("groups").get(0).getAsString());
        assertEquals(3, users.getAsJsonArray("groups").size());

        JsonObject settings = JsonParser.parseString(dku.read("config/general-settings.json")).getAsJsonObject();
        assertEquals(5, settings.getAsJsonArray("projectStatusList").size());
        JsonObject connections = JsonParser.parseString(dku.read("config/connections.json")).getAsJsonObject().getAsJsonObject("connections");
        assertEquals("${dip.home}/managed_datasets", connections.getAsJsonObject("filesystem_managed").getAsJsonObject("params").get("root").getAsString());
        assertTrue(Files.isRegularFile(dipHome.resolve("config/configkey.json")));
        assertTrue(Files.isRegularFile(dipHome.resolve("run/shared-secret.txt")));
        // Each name is checked with the .mv.db suffix of an H2 file; the name is the failure
        // message.
        for (String db : new String[] {"jobs", "dss_usage", "flow_state", "hive-catalog", "experiments", "labelings", "agent-review"}) {
            assertTrue(Files.isRegularFile(dipHome.resolve("databases/" + db + ".mv.db")), db);
        }
    }

    @Test
    public void anUnknownCommandFails() throws Exception {
        // No setUp here: the command is refused even before the data dir is set up.
        ChildJvm jvm = new DkuRunner(dipHome).run("no-such-command");
        assertEquals(1, jvm.process.exitValue());
        assertTrue(jvm.output().contains("Unrecognized command : no-such-command"), jvm.output());
    }
}
