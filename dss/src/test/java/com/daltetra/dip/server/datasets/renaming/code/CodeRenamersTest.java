/*
 * Checks the R, Python and SQL renamers on small scripts. Each renamer swaps the old dataset name
 * for the new one in the dataset reference and puts a line recording the rename just above the
 * changed line, written in that language's comment syntax.
 */
package com.daltetra.dip.server.datasets.renaming.code;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.datasets.renaming.code.python.PythonCodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.r.RCodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.sql.SqlCodeRenamer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Renaming a dataset in the code of the recipes that use it */
class CodeRenamersTest {

    @BeforeAll
    static void configure(@TempDir Path home) {
        DKUApp.configureNoConfig(home.toString(), home.toString());
    }

    @Test
    void rReadAfterLiteralEndingWithEscapedBackslashIsRenamed() {
        // In R the first literal is C: followed by an escaped backslash, so it ends right after
        // that backslash. The renamer must see the literal close there and still find and rename
        // the later dkuReadDataset call.
        String code = "x <- \"C:\\\\\"\ndf <- dkuReadDataset(\"old\")\n";
        assertEquals("x <- \"C:\\\\\"\n# Dataset old renamed to new\ndf <- dkuReadDataset(\"new\")\n",
                new RCodeRenamer("P", "P", "old", "new").updatePayload(code));
    }

    @Test
    void pythonHeaderStaysAboveTheBuildLineOnly() {
        String code = "from daltetra.scenario import Scenario\ns = Scenario()\ns.build_dataset(\"old\")\nt = Scenario()\n";
        // Only the build_dataset line gets the header above it, while the other Scenario lines are
        // left as they were.
        assertEquals("from daltetra.scenario import Scenario\ns = Scenario()\n# Dataset old renamed to new\ns.build_dataset(\"new\")\nt = Scenario()\n",
                new PythonCodeRenamer("P", "P", "old", "new").updatePayload(code));
    }

    @Test
    void sqlKeepsTrailingNewline() {
        // The expected output still ends with a newline, so renaming must keep the payload's
        // trailing newline.
        assertEquals("-- Dataset old renamed to new\nSELECT * FROM ${tbl:new}\n",
                new SqlCodeRenamer("old", "new").updatePayload("SELECT * FROM ${tbl:old}\n"));
    }
}
