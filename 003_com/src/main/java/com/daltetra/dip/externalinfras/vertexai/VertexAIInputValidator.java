/*
 * Static checks for Vertex AI region names, project IDs and endpoint IDs. Each method returns
 * normally on valid input and throws IllegalArgumentException on null, empty or malformed input,
 * using the matches helper inherited from ExternalInfrasInputValidator.
 */
package com.daltetra.dip.externalinfras.vertexai;

import com.daltetra.dip.externalinfras.ExternalInfrasInputValidator;
import com.daltetra.dip.utils.ErrorContext;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class VertexAIInputValidator extends ExternalInfrasInputValidator {
    /**
     * Allows 6 to 30 characters: a lowercase letter, 4 to 28 lowercase letters, digits or hyphens,
     * then a lowercase letter or digit, so "my-proj-1" passes and "abc" or "proj-" fails.
     */
    private static final Pattern VERTEX_AI_PROJECT_ID_PATTERN = Pattern.compile("^[a-z][a-z0-9-]{4,28}[a-z0-9]$");
    /**
     * Kept as a string and compiled on each validateRegionName call; it allows 2 to 32 characters
     * that start with a letter and end with a digit, so "us-central1" passes and "global" fails.
     */
    private static final String VERTEX_AI_REGION_NAME_PATTERN = "^[a-zA-Z][a-zA-Z0-9-]{0,30}\\d$";
    private static final Pattern VERTEX_AI_ENDPOINT_ID_PATTERN = Pattern.compile("^(?!-)(?!.*-$)[a-zA-Z0-9-]{1,63}$");

    private static final int VERTEX_AI_ENDPOINT_ID_MAX_LENGTH = 63;

    public static void validateRegionName(@Nullable String regionName) {
        // StringUtils.isEmpty is also true for null, so a null region gets this message.
        if (StringUtils.isEmpty(regionName)) {
            throw new IllegalArgumentException("Vertex AI region should not be empty.");
        }

        if (!matches(Pattern.compile(VERTEX_AI_REGION_NAME_PATTERN), regionName)) {
            throw new IllegalArgumentException(String.format("Invalid Vertex AI region: %s", regionName));
        }
    }

    public static void validateProjectId(@Nullable String projectId) {
        if (StringUtils.isEmpty(projectId)) {
            throw new IllegalArgumentException("Vertex AI project should not be empty.");
        }
        if (!matches(VERTEX_AI_PROJECT_ID_PATTERN, projectId)) {
            throw new IllegalArgumentException(String.format("Invalid Vertex AI project ID: %s", projectId));
        }
    }

    public static void validateEndpointId(@Nullable String endpointId) {
        if (StringUtils.isEmpty(endpointId)) {
            throw new IllegalArgumentException("Vertex AI endpoint id should not be empty.");
        }
        // Checked before the pattern so an overlong id gets its own message, even though the
        // pattern's 63 limit would also reject it.
        if (endpointId.length() > VERTEX_AI_ENDPOINT_ID_MAX_LENGTH) {
            throw ErrorContext.iaef("Endpoint id length is greater than " + VERTEX_AI_ENDPOINT_ID_MAX_LENGTH + ": %s", endpointId);
        }
        if (!matches(VERTEX_AI_ENDPOINT_ID_PATTERN, endpointId)) {
            throw new IllegalArgumentException(String.format("Invalid Vertex AI endpoint id: %s", endpointId));
        }
    }

}
