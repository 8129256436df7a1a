/*
 * Runs the dumper's main in a child JVM with a temporary output folder, checks that it exits with
 * 0, checks the start of the rename page, and checks that more than 50 pages were written.
 */
package com.daltetra.dip.shaker.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reference dumper writes one page per processor: its English title, then its help. */
public class ProcessorsReferenceDumperTest {
    @TempDir
    Path out;

    @Test
    public void writesOnePagePerProcessor() throws Exception {
        ChildJvm run = ChildJvm.run(null, Map.of(), 120, ProcessorsReferenceDumper.class.getName(), out.toString());
        assertEquals(0, run.process.exitValue(), run.output());
        // The expected text is exactly 50 characters (20 + 2 + 27 + 1), so only the title and the
        // first help line are compared; a page shorter than 50 characters makes substring throw.
        assertEquals("TITLE:Rename columns\n\nRename one or more columns.\n", Files.readString(out.resolve("column-rename.md")).substring(0, 50));
        try (var pages = Files.list(out)) {
            assertTrue(pages.count() > 50);
        }
    }
}
