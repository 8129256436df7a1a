/*
 * Writes a two-line log to a temporary file and greps it for the uppercase word INFO while the
 * JVM's default locale is Turkish, expecting one match, the second line.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CobuildLogGrepperTest {

    @Test
    void aCaseInsensitivePlainSearchFindsTheLineUnderATurkishDefaultLocale(@TempDir Path dir) throws Exception {
        File log = dir.resolve("output.log").toFile();
        Files.writeString(log.toPath(), "starting\nINFO job done\n", StandardCharsets.UTF_8);
        Locale previous = Locale.getDefault();
        // Under Turkish case rules, lowercasing "I" with the default locale yields a dotless i, so
        // a match that depended on default-locale case mapping would find nothing.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            var config = new CobuildLogGrepper.Config("INFO", 0, 0, 10, false, false, false);
            assertEquals(1, CobuildLogGrepper.grep(log, config).matches().size());
        } finally {
            // The default locale is JVM-wide, so it is put back in finally even when the assertion
            // fails.
            Locale.setDefault(previous);
        }
    }
}
