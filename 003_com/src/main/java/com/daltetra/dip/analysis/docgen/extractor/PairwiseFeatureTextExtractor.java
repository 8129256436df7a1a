/*
 * Reads a string at a fixed JSON path and turns a pairwise interactions code into display text.
 * The path is compiled once in the constructor and reused on every extract call. A value equal to
 * a constant name of the nested enum becomes that constant's label, and any other string is
 * returned unchanged. A null result or an absent path becomes an IOException that names the path.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

/**
 * Extracts a pairwise interactions setting as a text
 */
public class PairwiseFeatureTextExtractor implements ModelExtractor<String> {

    private final String jsonPath;
    private final JsonPath compiled;

    private enum PairwiseFeatureType {
        DISABLED("Disabled"),
        ENABLED_MANUAL("Enabled"),
        ENABLED_AUTOMATIC("Enabled (automatic)");

        private String userFriendlyName;

        PairwiseFeatureType(String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return userFriendlyName;
        }
    }

    public PairwiseFeatureTextExtractor(String jsonPath) {
        this.jsonPath = jsonPath;
        this.compiled = JsonPath.compile(jsonPath);
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        try {
            String pairwiseFeatureName = documentContext.read(compiled);
            if (pairwiseFeatureName != null) {
                for (PairwiseFeatureType pairwiseFeatureType : PairwiseFeatureType.values()) {
                    // The match is exact and case-sensitive against constant names. For example,
                    // "ENABLED_AUTOMATIC" becomes "Enabled (automatic)", while "enabled_automatic"
                    // falls through to the raw return below.
                    if (pairwiseFeatureType.name().equals(pairwiseFeatureName)) {
                        return pairwiseFeatureType.getUserFriendlyName();
                    }
                }
                return pairwiseFeatureName;
            } else {
                throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
            }
        } catch (PathNotFoundException e) {
            throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
        }
    }
}
