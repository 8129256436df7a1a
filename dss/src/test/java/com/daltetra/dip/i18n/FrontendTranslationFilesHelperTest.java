/*
 * Lays out a fake install folder with English and French translation files and one template
 * source. It runs the helper in a child JVM with DKUINSTALLDIR pointing at that folder, then reads
 * en.json back and checks the warnings printed.
 */
package com.daltetra.dip.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The translation tool scans an install dir's sources and adds the new keys to en.json. */
public class FrontendTranslationFilesHelperTest {
    @TempDir
    Path installDir;

    @Test
    public void addsKeysFoundInSourcesAndWarnsOnFrenchOnlyKeys() throws Exception {
        Path i18n = Files.createDirectories(installDir.resolve("resources/i18n/frontend"));
        // KNOWN already has an English value, and the French file adds a key that English lacks.
        Files.writeString(i18n.resolve("en.json"), "{\"translations\": {\"KNOWN\": \"Known\"}}");
        Files.writeString(i18n.resolve("fr.json"), "{\"translations\": {\"KNOWN\": \"Connu\", \"ONLY.FR\": \"Seul\"}}");
        Path templates = Files.createDirectories(installDir.resolve("src/main/platypus/templates"));
        // The default text of PAGE.TITLE is split into two literals joined by +. KNOWN is given a
        // default that differs from its English value.
        Files.writeString(templates.resolve("page.js"),
                "x = translate('PAGE.TITLE', \"Hello \" + \"world\");\ny = translate('KNOWN', 'Other');\n");

        ChildJvm run = ChildJvm.run(null, Map.of("DKUINSTALLDIR", installDir.toString()), 120,
                FrontendTranslationFilesHelper.class.getName());
        String out = run.output();
        assertEquals(0, run.process.exitValue(), out);

        String en = Files.readString(i18n.resolve("en.json"), StandardCharsets.UTF_8);
        // The two literals are joined into one value, "Hello world".
        assertTrue(en.contains("\"PAGE.TITLE\": \"Hello world\""), en);
        // The existing English value is kept and not replaced by the default found in the source.
        assertTrue(en.contains("\"KNOWN\": \"Known\""), en);
        assertTrue(out.contains("WARN: Ambiguous value for key KNOWN"), out);
        // ONLY.FR is only checked as a warning; these assertions do not look for it in en.json.
        assertTrue(out.contains("WARN: Found missing key in EN (present in FR): ONLY.FR"), out);
    }
}
