/*
 * Renames a dataset in SQL recipe text by rewriting its catalog, schema and tbl references line by
 * line, with a -- rename comment above each changed line.
 */
package com.daltetra.dip.server.datasets.renaming;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SqlRecipeHandler {
    private String payload;

    public SqlRecipeHandler(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public void updatePayload(String oldDatasetName, String newDatasetName) {
        String regex = String.format("\\$\\{(catalog|schema|tbl):%s\\}", Pattern.quote(oldDatasetName));
        Pattern pattern = Pattern.compile(regex);
        // quoteReplacement keeps $ and \ in the new name literal, and $1 keeps the reference kind,
        // so ${tbl:a} renamed to b becomes ${tbl:b}.
        String replacement = String.format("\\${$1:%s}", Matcher.quoteReplacement(newDatasetName));

        // The -1 limit keeps trailing empty strings, so trailing newlines survive the rejoin.
        payload = Arrays.stream(payload.split("\n", -1)).map(
            line -> {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    line = String.format("-- Dataset %s renamed to %s\n%s", oldDatasetName, newDatasetName, matcher.replaceAll(replacement));
                }
                return line;
            }
        ).collect(Collectors.joining("\n"));
    }
}
