/*
 * Reads a string at a configured JsonPath in a model document and turns it into a display label
 * for the model's backend. The path is compiled once in the constructor and reused on every
 * extract call. If the value exactly matches an enum constant name, that constant's label is
 * returned. Any other non-null value is returned unchanged. A missing path or a null value is
 * reported as an IOException that quotes the path text.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

public class BackendNameExtractorJson implements ModelExtractor<String> {

    /**
     * Raw path text, kept only for the error messages; reads use the compiled form.
     */
    private final String jsonPath;
    private final JsonPath compiled;

    /**
     * Matching is by exact, case-sensitive constant name, so "H2O" maps to its label but "h2o" is
     * returned as it stands.
     */
    private enum BackendName {
        PY_MEMORY("Python (in memory)"),
        MLLIB("Spark MLLib"),
        H2O("Sparkling Water (H2O)"),
        VERTICA("Vertica Advanced Analytics"),
        KERAS("Keras");

        private String userFriendlyName;
        BackendName(String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }
        String getUserFriendlyName() {
            return userFriendlyName;
        }
    }

    public BackendNameExtractorJson(String jsonPath) {
        this.jsonPath = jsonPath;
        compiled = JsonPath.compile(jsonPath);
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase m) throws IOException {

        try {
            // A missing path throws PathNotFoundException, caught below, while a key present with
            // a JSON null value yields null here.
            String modelBackendName = (String) documentContext.read(compiled);
            if (modelBackendName != null) {
                for (BackendName backendName : BackendName.values()) {
                    if (backendName.name().equals(modelBackendName)) {
                        return backendName.getUserFriendlyName();
                    }
                }
                // Backend names not listed in the enum are shown verbatim rather than rejected.
                return modelBackendName;
            } else {
                throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
            }
        } catch (PathNotFoundException e) {
            throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
        }
    }
}
