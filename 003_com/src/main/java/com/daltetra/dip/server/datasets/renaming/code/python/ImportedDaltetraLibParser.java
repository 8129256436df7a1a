package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts out knowing "daltetra" and adds each alias from "import daltetra as x". The set only grows
 * and is shared through getLibNames.
 */
final class ImportedDaltetraLibParser extends EatParser {

    public static final String DALTETRA_LIBRARY_NAME = "daltetra";

    private final Set<String> libNames;

    public ImportedDaltetraLibParser() {
        this.libNames = new HashSet<>();
        this.libNames.add(DALTETRA_LIBRARY_NAME);
    }

    @Override
    public String getPattern() {
        // Requires "as", so a plain "import daltetra" is not consumed here. Its name is already in
        // the set.
        return String.format(
                // Import of form "import daltetra as <alias>", capturing the alias
                "^import\\s*+\\\\?\\s*+%s\\s*+\\\\?\\s*+as\\s*+\\\\?\\s*+(\\w++)",
                DALTETRA_LIBRARY_NAME
        );
    }

    public Set<String> getLibNames() {
        return this.libNames;
    }

    @Override
    public boolean matches(String input) {
        boolean match = super.matches(input);
        if (match) {
            String alias = this.matcher.group(1);
            this.libNames.add(alias);
        }
        return match;
    }
}
