package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Records the names under which Dataset is imported from daltetra. The set stays empty until such
 * an import is seen.
 */
final class ImportedDatasetFactoryParser extends EatParser {

    public static final String DATASET_FACTORY_NAME = "Dataset";

    private final Set<String> factoryNames;

    public ImportedDatasetFactoryParser() {
        this.factoryNames = new HashSet<>();
    }

    @Override
    public String getPattern() {
        // Allows at most one other "name as alias," item before Dataset, e.g. "from daltetra import
        // Folder as F, Dataset as D".
        return String.format(
                // Import of form "from daltetra import Dataset [as <alias>]", capturing the alias
                "^from\\s*+\\\\?\\s*+(?:%s)\\s*+\\\\?\\s*+import\\s*+\\\\?\\s*+(?:[\\w]++\\s*+\\\\?\\s*+as\\s*+\\\\?\\s*+[\\w]++,\\s*+\\\\?\\s*+)?%s(?:\\s*+\\\\?\\s*+as\\s*+\\\\?\\s*+(\\w++))?",
                ImportedDaltetraLibParser.DALTETRA_LIBRARY_NAME,
                DATASET_FACTORY_NAME
        );
    }

    public Set<String> getFactoryNames() {
        return this.factoryNames;
    }

    @Override
    public boolean matches(String input) {
        boolean match = super.matches(input);
        if (match) {
            // With no alias, the class is used under its own name.
            if (this.matcher.group(1) == null) {
                this.factoryNames.add(DATASET_FACTORY_NAME);
            } else {
                String alias = this.matcher.group(1);
                this.factoryNames.add(alias);
            }
        }
        return match;
    }
}
