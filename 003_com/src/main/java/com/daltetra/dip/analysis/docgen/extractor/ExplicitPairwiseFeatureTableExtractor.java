/*
 * Builds a table of manually defined pairwise feature interactions, with a header row first. An
 * interaction gets a row only when it has both column_1 and column_2. Each column's type, looked
 * up in per_feature, decides which optional setting is shown. When nothing but the header remains,
 * the table is replaced by a single one-cell message row. A missing path or a non-list value
 * becomes an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.internal.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExplicitPairwiseFeatureTableExtractor implements ModelExtractor<List<List<String>>> {
    /**
     * The column name is escaped so that quotes or brackets in it keep the bracket-notation path
     * valid. Any type other than the exact string NUMERIC counts as non-numeric. A missing
     * per_feature entry throws PathNotFoundException, which reaches the catch in extract.
     */
    private boolean isNumeric(String variableName, DocumentContext documentContext) {
        String variableType = documentContext.read(JsonPath.compile("$.preprocessing.per_feature['" + Utils.escape(variableName, true) + "'].type"));
        return "NUMERIC".equals(variableType);
    }

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase m) throws IOException {
        try {
            List<List<String>> features = new ArrayList<>();

            // Retrieve the list of explicit pairwise features
            List<Map<String, Object>> interactions = (List<Map<String, Object>>) documentContext.read(JsonPath.compile("$.preprocessing.feature_generation.manual_interactions.interactions"));
            // Header row; every data row fills these four cells in this order.
            features.add(Arrays.asList("Column 1", "Column 2", "Max features", "rescale"));
            if (interactions != null)
                for (Map<String, Object> interaction : interactions) {

                    // Check that we have both columns
                    if (interaction.containsKey("column_1") && interaction.containsKey("column_2")) {
                        String column1 = interaction.get("column_1").toString();
                        String column2 = interaction.get("column_2").toString();

                        // If both are numeric, add it with "rescale" and no max_features
                        if (isNumeric(column1, documentContext) && isNumeric(column2, documentContext)) {
                            if (interaction.containsKey("rescale")) {
                                // The value's string form decides, so both Boolean true and the
                                // string "true" give Yes. Any other value, such as "1", gives No.
                                if ("true".equals(interaction.get("rescale").toString()))
                                    features.add(Arrays.asList(column1, column2, "N/A", "Yes"));
                                else
                                    features.add(Arrays.asList(column1, column2, "N/A", "No"));
                            } else {
                                features.add(Arrays.asList(column1, column2, "N/A", "N/A"));
                            }
                        } else {
                            // Now one is not numeric, check if there is a max feature:
                            if (interaction.containsKey("max_features")) {
                                String max_features = interaction.get("max_features").toString();
                                features.add(Arrays.asList(column1, column2, max_features, "N/A"));
                            } else {
                                features.add(Arrays.asList(column1, column2, "N/A", "N/A"));
                            }
                        }
                    }
                }

            // A size of 1 means only the header was added, either because the list was null or
            // empty or because every interaction lacked a column.
            if (features.size() == 1) {
                features.clear();
                features.add(Collections.singletonList("No explicit pairwise interaction defined."));
            }
            return features;

        } catch (PathNotFoundException | ClassCastException e){
            throw new IOException("Cannot extract the JsonPath \"$.preprocessing.feature_generation.manual_interactions.interactions\".");
        }
    }
}
