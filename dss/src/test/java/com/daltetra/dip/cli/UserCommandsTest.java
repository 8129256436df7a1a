/*
 * Drives dku's user and API key commands on a data dir made by DkuRunner.setUp and checks each
 * effect by reading the config files back. The user helper parses config/users.json again at each
 * call, so it always sees the latest command's write; it returns null when no login matches, and
 * that null is how removal and refusal are proved. The refusal test uses run instead of ok because
 * it expects failure, and it reads the child JVM's exit value and output directly.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** add-user, user-set-password, remove-user and add-admin-api-key on a data dir made by the setup. */
public class UserCommandsTest {
    @TempDir
    Path dipHome;

    @Test
    public void addsChangesAndRemovesUsers() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);

        dku.ok("add-user", "-password", "s3cret", "-displayName", "Bob B", "-group", "data_team", "bob");
        JsonObject bob = user(dku, "bob");
        assertEquals("Bob B", bob.get("displayName").getAsString());
        assertEquals("LOCAL", bob.get("sourceType").getAsString());
        assertEquals("data_team", bob.getAsJsonArray("groups").get(0).getAsString());
        // The stored password is kept only to check that it changes; the hashing scheme itself is
        // not checked.
        String hash = bob.get("password").getAsString();

        dku.ok("user-set-password", "bob", "other");
        assertNotEquals(hash, user(dku, "bob").get("password").getAsString());

        dku.ok("remove-user", "bob");
        assertEquals(null, user(dku, "bob"));

        // With (?m), ^ and $ match at each line of the command's output, so the key is found as a
        // line of exactly 32 letters or digits.
        Matcher key = Pattern.compile("(?m)^[A-Za-z0-9]{32}$").matcher(dku.ok("add-admin-api-key"));
        assertTrue(key.find());
        // a new data dir hashes API keys: the key is stored hashed only
        String keys = dku.read("config/public-apikeys.json");
        assertTrue(keys.contains("Added by dku command-line") && keys.contains("\"key\": \"sha256:"), keys);
        // The plain key printed by the command must not appear anywhere in the stored file.
        assertFalse(keys.contains(key.group()));
    }

    @Test
    public void refusesAnUnknownGroupAndAMissingLogin() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);

        // An unknown group makes the command exit with 1, and no user entry is written.
        ChildJvm jvm = dku.run("add-user", "-group", "nosuch", "dave");
        assertEquals(1, jvm.process.exitValue());
        assertTrue(jvm.output().contains("Group nosuch does not exist"), jvm.output());
        assertEquals(null, user(dku, "dave"));

        // With no arguments at all, the output gives both the error and the command's usage.
        jvm = dku.run("add-user");
        assertEquals(1, jvm.process.exitValue());
        assertTrue(jvm.output().contains("Missing login argument") && jvm.output().contains("usage: add-user"), jvm.output());
    }

    /**
     * Scans the users array in order and returns the first entry whose login equals the argument,
     * or null if none does.
     */
    private static JsonObject user(DkuRunner dku, String login) throws Exception {
        for (JsonElement u : JsonParser.parseString(dku.read("config/users.json")).getAsJsonObject().getAsJsonArray("users")) {
            if (login.equals(u.getAsJsonObject().get("login").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }
}
