/*
 * Guesses a code studio web app folder's framework from its contents: Streamlit when it has a
 * .streamlit subdirectory, Dash when any top-level .py file imports dash.
 */
package com.daltetra.dip.codestudio.runtime.webapps;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public final class WebAppTypeHeuristic {
    private WebAppTypeHeuristic() {}

    public static boolean isStreamlitWebapp(Transaction t, RelFile folder) throws IOException {
        return t.isDirectory(new RelFile(folder, ".streamlit"));
    }

    /**
     * The \R forms match an import after a line break, and the ^ forms (without MULTILINE) match
     * only at input start; together they catch any line. \b stops "import dashboard" from
     * matching.
     */
    private static final List<Pattern> DASH_CODE_PATTERNS = List.of(
            Pattern.compile("\\R\\s*import\\s+dash\\b.*"),
            Pattern.compile("\\R\\s*from\\s+dash\\s+import\\b.*"),
            Pattern.compile("^\\s*import\\s+dash\\b.*"),
            Pattern.compile("^\\s*from\\s+dash\\s+import\\b.*")
    );
    public static boolean isDashWebapp(Transaction t, RelFile folder) throws IOException {
        // Only direct children ending in ".py" are read; a directory with that suffix fails isFile
        // and is skipped.
        List<RelFile> files = t.listFiles(folder).stream().filter(file -> file.getLeafName().endsWith(".py")).toList();
        for (RelFile f : files) {
            if (!t.isFile(f)) {
                continue;
            }
            String code = t.readStringUTF8(f);
            if (DASH_CODE_PATTERNS.stream().anyMatch(p -> p.matcher(code).find())) {
                return true;
            }
        }
        return false;
    }
}
