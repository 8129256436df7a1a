package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.RegexParser;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the expressions that denote the Scenario class and never reports dataset references.
 * Module imports give dotted paths, while "from" imports give bare names. The set only grows and
 * is shared through getClassNames.
 */
final class ImportedScenarioClassParser implements RegexParser {

    private static final String SCENARIO_MODULE_NAME = "scenario";
    private static final String SCENARIO_CLASS_NAME = "Scenario";

    private final Set<String> classNames;
    private final Pattern importModulePattern;
    private final Pattern importClassPattern;
    private Matcher importModuleMatcher;
    private Matcher importClassMatcher;
    private boolean matchesImportModulePattern;

    public ImportedScenarioClassParser() {
        this.classNames = new HashSet<>();
        // The dot between module names is escaped here, so only "daltetra.scenario" itself matches.
        this.importModulePattern = Pattern.compile(
                String.format(
                        // Import of form "import daltetra.scenario [as <alias>]", capturing the alias
                        "^import\\s*+\\\\?\\s*+%s\\.%s(?:\\s*+\\\\?\\s*+as\\s*+\\\\?\\s*+(\\w++))?",
                        ImportedDaltetraLibParser.DALTETRA_LIBRARY_NAME,
                        SCENARIO_MODULE_NAME
                )
        );
        // Like the Dataset import, this allows at most one preceding "name as alias," item.
        this.importClassPattern = Pattern.compile(
                String.format(
                        // Import of form "from daltetra.scenario import Scenario [as <alias>]", capturing the alias
                        "^from\\s*+\\\\?\\s*+%s\\.%s\\s*+\\\\?\\s*+import\\s*+\\\\?\\s*+" +
                        "(?:[\\w]++\\s*+\\\\?\\s*+as\\s*+\\\\?\\s*+[\\w]++,\\s*+\\\\?\\s*+)?%s(?:\\s*+\\\\?\\s*+as\\s*+\\\\?\\s*+(\\w++))?",
                        ImportedDaltetraLibParser.DALTETRA_LIBRARY_NAME,
                        SCENARIO_MODULE_NAME,
                        SCENARIO_CLASS_NAME
                )
        );
    }

    public Set<String> getClassNames() {
        return this.classNames;
    }

    @Override
    public boolean matches(String input) {
        this.importModuleMatcher = importModulePattern.matcher(input);
        // The module form is tried first. This flag decides which matcher getMatch reads.
        this.matchesImportModulePattern = this.importModuleMatcher.find();
        if (this.matchesImportModulePattern) {
            // For example, "import daltetra.scenario" records "daltetra.scenario.Scenario", while
            // "import daltetra.scenario as sc" records "sc.Scenario".
            String className = this.importModuleMatcher.group(1) == null
                    ? (ImportedDaltetraLibParser.DALTETRA_LIBRARY_NAME + "." + SCENARIO_MODULE_NAME)
                    : this.importModuleMatcher.group(1);
            className += "." + SCENARIO_CLASS_NAME;
            this.classNames.add(className);
            return true;
        }
        this.importClassMatcher = importClassPattern.matcher(input);
        boolean match = this.importClassMatcher.find();
        // For example, "from daltetra.scenario import Scenario as S" records "S", and without an
        // alias it records "Scenario".
        if (match) {
            String className = this.importClassMatcher.group(1) == null
                    ? SCENARIO_CLASS_NAME
                    : this.importClassMatcher.group(1);
            this.classNames.add(className);
        }
        return match;
    }

    @Override
    public String getMatch() {
        if (this.matchesImportModulePattern) {
            return this.importModuleMatcher.group(0);
        }
        return this.importClassMatcher.group(0);
    }

    @Override
    public String getReplacement() {
        // Nothing to replace here but pass the import to the cleaned up payload
        return getMatch();
    }

    @Override
    public int datasetReferences() {
        return 0;
    }
}
