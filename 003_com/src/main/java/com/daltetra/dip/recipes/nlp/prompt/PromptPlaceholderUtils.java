package com.daltetra.dip.recipes.nlp.prompt;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.utils.DKULogger;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromptPlaceholderUtils {

    /**
     * Verifies that all placeholders in the prompt match a column name in the input dataset.
     *
     * @param prompt       the prompt template containing placeholders denoted by square brackets
     * @param inputColumns a map of column names as present in the input dataset mapped to their columns
     * @return true if all placeholders match a column name, otherwise false
     */
    public static boolean verifyPlaceholders(
        String prompt, Map<String, Column> inputColumns
    ) {
        // Group 1 captures the text between square brackets, without the brackets. The name must
        // be at least one character other than ']', so "[]" is never a placeholder and a column
        // name containing ']' cannot be referenced.
        Pattern p = Pattern.compile("\\[([^\\]]+)\\]");
        Matcher m = p.matcher(prompt);

        // The loop does not stop at the first unknown name, so every unmatched placeholder is
        // logged before false is returned.
        boolean placeholdersValid = true;

        while (m.find()) {
            String placeholder = m.group(1);
            if (!inputColumns.containsKey(placeholder)) {
                logger.warn(String.format("Placeholder [%s] does not match any column in the input dataset.", placeholder));
                placeholdersValid = false;
            }
        }

        return placeholdersValid;
    }

    /**
     * Expands the prompt template by replacing placeholders with the corresponding column values in the provided row.
     *
     * @param prompt       the prompt template containing placeholders denoted by square brackets
     * @param row          the row containing the column values
     * @param inputColumns a map of column names as present in the input dataset mapped to their columns
     * @return the expanded prompt with placeholders replaced by their column values
     */
    public static String expandPlaceholders(String prompt, Row row, Map<String, Column> inputColumns) {
        Pattern p = Pattern.compile("\\[([^\\]]+)\\]");
        Matcher m = p.matcher(prompt);
        StringBuffer sb = new StringBuffer();

        // Iterate over placeholders to replace them with actual input values.
        while (m.find()) {
            // This copies only the text before the match. The value is then appended directly so
            // that '$' or '\' in column values is not read as a group reference.
            m.appendReplacement(sb, "");

            String placeholder = m.group(1);
            if (inputColumns.containsKey(placeholder)) {
                String replacement = row.get(inputColumns.get(placeholder));
                sb.append(replacement);
            } else {
                // Placeholders not matching an input column are left unchanged in the prompt.
                sb.append(m.group());
            }
        }

        // This copies the text after the last match. If nothing matched, the prompt comes back
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.prompt");
}
