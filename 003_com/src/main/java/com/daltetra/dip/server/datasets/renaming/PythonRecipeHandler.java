/*
 * Walks the recipe text one character at a time, keeping track of double-quoted strings and #
 * comments. Outside them, it tries three patterns at the current position, in order: a module
 * alias import, a from-import of Dataset, and a Dataset call whose first argument is the old name.
 * The first pattern that matches is copied whole and the cursor jumps past it. Imports change the
 * names the call pattern expects. Each finished line goes into the new payload, with a rename
 * header above it if a call on that line was rewritten.
 */
package com.daltetra.dip.server.datasets.renaming;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and renames dataset instantiations in Python recipe code. It tracks how the daltetra module
 * and Dataset were imported, so aliased calls are matched too.
 */
public final class PythonRecipeHandler {
    private String payload;

    public PythonRecipeHandler(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Scans in stop mode with the name as both old and new, returning true at the first matching
     * call. When no call matches, the rebuilt payload is identical to the original.
     */
    public boolean isInstantiatingDataset(String datasetName) {
        return updatePayload(datasetName, datasetName, true);
    }

    public void updatePayload(String oldDatasetName, String newDatasetName) {
        updatePayload(oldDatasetName, newDatasetName, false);
    }

    private boolean updatePayload(String oldDatasetName, String newDatasetName, boolean stopFirstOccurrence) {
        StringBuilder newPayload = new StringBuilder();
        StringBuilder newStatement = new StringBuilder();
        boolean isComment = false;
        boolean isQuote = false;
        boolean foundOccurrence = false;
        String daltetraLib = "daltetra";
        String datasetMethod = "Dataset";
        // Matches "import daltetra as X". The optional backslashes allow line continuations between
        // tokens.
        String daltetraLibImportRegex = "^\\s*\\\\?\\s*import\\s*\\\\?\\s*dataiku\\s*\\\\?\\s*as\\s*\\\\?\\s*(\\w+)";
        Pattern daltetraLibImportPattern = Pattern.compile(daltetraLibImportRegex);
        String datasetFromImportRegex = getDatasetFromImportRegex(daltetraLib);
        Pattern datasetFromImportPattern = Pattern.compile(datasetFromImportRegex);
        String datasetInstantiationRegex = getDatasetInstantiationRegex(daltetraLib, datasetMethod, false, oldDatasetName);
        Pattern datasetInstantiationPattern = Pattern.compile(datasetInstantiationRegex);
        // Written once per changed line, however many calls on that line were renamed.
        String replacementHeader = String.format("# Dataset %s renamed to %s\n", oldDatasetName, newDatasetName);

        for (int i = 0; i < payload.length();) {
            char c = payload.charAt(i);
            // Only double quotes open and close strings. The opening quote is already counted as
            // quoted, so it is copied through the plain branch below.
            if (isQuote) {
                // ignore escape character for now
                if (c == '"') {
                    isQuote = false;
                }
            } else if (c == '"') {
                isQuote = true;
            }
            if (!isComment && !isQuote && c == '#') {
                isComment = true;
            }
            if (c != '\n' && !isComment && !isQuote) {
                // Each pattern starts with ^, so matching against the remaining text tests only
                // the current position.
                String input = payload.substring(i);
                Matcher matcher;
                if ((matcher = daltetraLibImportPattern.matcher(input)).find()) {
                    String match = matcher.group(0);
                    newStatement.append(match);
                    // Later instantiations must use the alias. For example, after "import daltetra
                    // as dk", the pattern expects dk.Dataset(...).
                    daltetraLib = matcher.group(1);
                    datasetFromImportRegex = getDatasetFromImportRegex(daltetraLib);
                    datasetFromImportPattern = Pattern.compile(datasetFromImportRegex);
                    datasetInstantiationRegex = getDatasetInstantiationRegex(daltetraLib, datasetMethod, false, oldDatasetName);
                    datasetInstantiationPattern = Pattern.compile(datasetInstantiationRegex);
                    i += match.length();
                } else if ((matcher = datasetFromImportPattern.matcher(input)).find()) {
                    String match = matcher.group(0);
                    newStatement.append(match);
                    if (matcher.group(1) != null) {
                        datasetMethod = matcher.group(1);
                    }
                    datasetInstantiationRegex = getDatasetInstantiationRegex(daltetraLib, datasetMethod, true, oldDatasetName);
                    datasetInstantiationPattern = Pattern.compile(datasetInstantiationRegex);
                    i += match.length();
                } else if ((matcher = datasetInstantiationPattern.matcher(input)).find()) {
                    if (stopFirstOccurrence) {
                        return true;
                    } else {
                        foundOccurrence = true;
                        String match = matcher.group(0);
                        // Example, renaming a to b in daltetra.Dataset("a", x): group 1 keeps the
                        // text up to and including the open parenthesis, group 2 keeps the rest
                        // through the first closing parenthesis, and the result is
                        // daltetra.Dataset("b", x). Quotes inside a match are skipped along with
                        // it, so they never toggle isQuote.
                        newStatement.append(match.replaceFirst(datasetInstantiationRegex, String.format("$1\"%s\"$2", newDatasetName)));
                        i += match.length();
                    }
                } else {
                    newStatement.append(c);
                    i++;
                }
            } else {
                newStatement.append(c);
                i++;
            }
            if (c == '\n' || i == payload.length()) {
                if (foundOccurrence) {
                    foundOccurrence = false;
                    newPayload.append(replacementHeader);
                }
                newPayload.append(newStatement);
                newStatement.setLength(0);
                // Comment state ends with the line but quote state does not, so an unclosed double
                // quote carries into the following lines.
                isComment = false;
            }
        }
        payload = newPayload.toString();
        return false;
    }

    /**
     * Matches a from-import of Dataset from the given module, optionally preceded by one aliased
     * name; an alias after Dataset becomes group 1.
     */
    private String getDatasetFromImportRegex(String daltetraLib) {
        return String.format("^\\s*\\\\?\\s*from\\s*\\\\?\\s*%s\\s*\\\\?\\s*import\\s*\\\\?\\s*(?:[\\w]+\\s*\\\\?\\s*as\\s*\\\\?\\s*[\\w]+,\\s*\\\\?\\s*)?Dataset(?:\\s*\\\\?\\s*as\\s*\\\\?\\s*(\\w+))?", daltetraLib);
    }

    /**
     * Both forms capture the text before the quoted old name as group 1 and the rest through the
     * first closing parenthesis as group 2. The imported form makes the module prefix optional.
     */
    private String getDatasetInstantiationRegex(String daltetraLib, String datasetMethod, boolean datasetMethodImported, String oldDatasetName) {
        if (datasetMethodImported) {
            return String.format("(^(?:\\s*\\\\?\\s*%s\\s*\\\\?\\s*\\.)?\\s*\\\\?\\s*%s\\s*\\\\?\\s*\\(\\s*\\\\?\\s*)(?:\"%s\"|'%s')([^\\)]*\\))", daltetraLib, datasetMethod, oldDatasetName, oldDatasetName);
        } else {
            return String.format("(^\\s*\\\\?\\s*%s\\s*\\\\?\\s*\\.\\s*\\\\?\\s*%s\\s*\\\\?\\s*\\(\\s*\\\\?\\s*)(?:\"%s\"|'%s')([^\\)]*\\))", daltetraLib, datasetMethod, oldDatasetName, oldDatasetName);
        }
    }
}
