/*
 * Turns the body of a model-evaluation API request into a ChecksSet. A JSON array is read as check
 * labels and matched against the checks stored on the Model Evaluation Store. Any other JSON is
 * deserialized directly as a ChecksSet and never touches the store. An empty label list falls back
 * to the store's own checks, while any label with no matching check rejects the whole request.
 */
package com.daltetra.dip.server.api.modelevaluation;

import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class ChecksResolver {
    static DKULogger logger = DKULogger.getLogger("dip.api.modelevaluation");

    /**
     * Resolve the checks configuration to use.
     *
     * @param jsonBody the JSON-serialized list of check labels or a metrics configuration
     *                 that was given in the API request body
     * @param mes the Model Evaluation Store object
     * @return object representing a subset of checks
     */
    public static @NonNull ChecksSet resolve(
            String jsonBody,
            ModelEvaluationStore mes) {
        // The body is parsed once into a generic tree only to inspect its shape, then parsed a
        // second time into the concrete type chosen below.
        JsonElement root = JSON.parse(jsonBody, JsonElement.class);
        if (root.isJsonArray()) {
            List<String> requestedCheckLabels = JSON.parse(jsonBody, new TypeToken<List<String>>(){});
            return buildChecksSetFromLabels(requestedCheckLabels, mes);
        } else {
            // Objects and any other non-array value are taken as a complete checks configuration
            // that replaces the store's one.
            return JSON.parse(jsonBody, ChecksSet.class);
        }
    }

    private static @NonNull ChecksSet buildChecksSetFromLabels(List<String> requestedCheckLabels, ModelEvaluationStore mes) {
        // Only evaluated when assertions are enabled with -ea; the code after it relies on
        // metricsChecks being set.
        assert mes.metricsChecks != null : "No checks configuration found in the Model Evaluation Store.";
        if (requestedCheckLabels.isEmpty()) {
            logger.info("No specific check labels requested. Using default checks configuration.");
            // Returns the store's own ChecksSet instance, not a new one, so the caller shares that
            // object with the store.
            return mes.metricsChecks;
        }

        ChecksSet checksSet = new ChecksSet();
        Set<String> foundLabels = new HashSet<>();
        Set<String> requestedSet = new HashSet<>(requestedCheckLabels);

        if (!mes.metricsChecks.checks.isEmpty()) {
            // Keeps store order and adds every stored check whose label matches. Two stored checks
            // sharing a label therefore both end up in the result: stored [A, B, A] with requested
            // [A] gives [A, A].
            for (Check check : mes.metricsChecks.checks) {
                String label = check.getMeta().getLabel();
                if (requestedCheckLabels.contains(label)) {
                    checksSet.checks.add(check);
                    foundLabels.add(label);
                }
            }
        }

        List<String> missingLabels = new ArrayList<>();
        // Walks the deduplicated set so a label repeated in the request is reported once.
        // Requested [X, X, A] with only A stored lists X once; the order of several missing labels
        // follows HashSet iteration.
        for (String req : requestedSet) {
            if (!foundLabels.contains(req)) {
                missingLabels.add(req);
            }
        }

        if (!missingLabels.isEmpty()) {
            throw new IllegalArgumentException(
                    "The following check labels were not found: " + StringUtils.join(missingLabels, ", ")
            );
        }
        return checksSet;
    }
}
