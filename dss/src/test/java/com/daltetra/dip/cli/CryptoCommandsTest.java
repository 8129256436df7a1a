/*
 * Runs the CLI's crypto commands in sequence against one data directory prepared by DkuRunner. A
 * password is encrypted and then decrypted, a second key generation is refused, and a clear-text
 * API key is hashed after hashing is turned off in the settings. Because the steps share the data
 * directory, decryption uses the key that is already there.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** encrypt-password / get-cleartext-password, generate-crypto-key and enable-hashed-api-keys. */
public class CryptoCommandsTest {
    @TempDir
    Path dipHome;

    @Test
    public void encryptsDecryptsAndHashesKeys() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);

        // A multiline regex finds the line beginning e:AES:, since the output also carries logs.
        Matcher encrypted = Pattern.compile("(?m)^e:AES:\\S+$").matcher(dku.ok("encrypt-password", "pa55word"));
        assertTrue(encrypted.find());
        // The cleartext appears on a line of its own.
        assertTrue(dku.ok("get-cleartext-password", encrypted.group()).contains("\npa55word\n"));

        // the data dir's key is kept: a second one is refused
        ChildJvm jvm = dku.run("generate-crypto-key");
        // Exit code 1 marks the refusal.
        assertEquals(1, jvm.process.exitValue());
        assertTrue(jvm.output().contains("Please remove configkey.json first"), jvm.output());

        // a key of an older data dir, stored in clear while hashing was off, is hashed
        Files.writeString(dipHome.resolve("config/public-apikeys.json"), "[{\"id\": \"old\", \"key\": \"ClearKey0123456789\"}]");
        Path settings = dipHome.resolve("config/general-settings.json");
        // Hashing is switched off by text replacement, which takes effect only if the settings
        // file contains exactly this spacing.
        Files.writeString(settings, dku.read("config/general-settings.json").replace("\"hashApiKeys\": true", "\"hashApiKeys\": false"));
        dku.ok("enable-hashed-api-keys");
        // The clear key no longer appears anywhere in the file.
        assertFalse(dku.read("config/public-apikeys.json").contains("ClearKey0123456789"));
        // The key is stored with a sha256: prefix instead.
        assertTrue(dku.read("config/public-apikeys.json").contains("\"key\": \"sha256:"));
        // Enabling hashed keys also turns the setting back on.
        assertTrue(dku.read("config/general-settings.json").contains("\"hashApiKeys\": true"));
    }
}
