/*
 * Rewrites dataset references written as ${catalog:NAME}, ${schema:NAME} or ${tbl:NAME} in SQL
 * recipe code from an old dataset name to a new one. The constructor compiles a pattern for the
 * old name and a replacement for the new one. requiresRenaming and updatePayload both check
 * shouldSkipRenamingForPayload first, then work line by line.
 */
package com.daltetra.dip.server.datasets.renaming.code.sql;

import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.server.datasets.renaming.code.CodeRenamer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SqlCodeRenamer implements CodeRenamer {
    public static final List<String> RECIPE_TYPES = Arrays.asList(
            SQLScriptRecipeMeta.META.getType(),
            SQLQueryRecipeMeta.META.getType(),
            SparkSQLQueryRecipeMeta.META.getType()
    );

    private final Pattern pattern;

    private final String replacementHeader;
    private final String replacement; // '$1' keeps the original catalog/schema/tbl prefix

    /**
     * Old and new names are the same here, so matches are rewritten to the same name.
     */
    public SqlCodeRenamer(String datasetName) {
        this(datasetName, datasetName);
    }

    public SqlCodeRenamer(String oldDatasetName, String newDatasetName) {
        this(oldDatasetName, newDatasetName, null, null);
    }

    public SqlCodeRenamer(String oldDatasetName, String newDatasetName, String user, Date date) {
        // Pattern.quote makes regex characters in the name literal, so "a.b" matches "${tbl:a.b}"
        // but not "${tbl:axb}".
        final String regex = String.format("\\$\\{(catalog|schema|tbl):%s\\}", Pattern.quote(oldDatasetName));
        this.pattern = Pattern.compile(regex);
        // "\\$" gives a literal dollar and quoteReplacement keeps "$" or "\" in the new name
        // literal; with new name "c", "${schema:a.b}" becomes "${schema:c}".
        this.replacement = String.format("\\${$1:%s}", Matcher.quoteReplacement(newDatasetName));

        // The user and date may be null, as the two-name constructor passes.
        this.replacementHeader = "-- " + CodeRenamer.getReplacementMessage(oldDatasetName, newDatasetName, user, date);
    }

    @Override
    public List<String> getRecipeTypes() {
        return RECIPE_TYPES;
    }

    @Override
    public boolean requiresRenaming(final String payload) {
        // Splitting without a limit drops trailing empty lines, which could never match anyway.
        return payload != null
                && !shouldSkipRenamingForPayload(payload)
                && Arrays.stream(payload.split("\n"))
                .anyMatch(line -> pattern.matcher(line).find());
    }

    @Override
    public String updatePayload(final String payload) {
        if (payload == null) {
            // A null payload yields an empty string, not null.
            return "";
        }

        if (shouldSkipRenamingForPayload(payload)) {
            return payload;
        }

        // A limit of -1 keeps trailing empty segments, so trailing newlines survive the join.
        return Arrays.stream(payload.split("\n", -1))
                .map(line -> {
                    final Matcher m = pattern.matcher(line);

                    if (m.find()) {
                        // replaceAll resets the matcher and rewrites every occurrence on the line,
                        // not just the first one found.
                        line = replacementHeader + m.replaceAll(replacement);
                    }

                    return line;
                })
                .collect(Collectors.joining("\n"));
    }
}
