/*
 * Passes a Vertex AI deployment and its infra to the shared fully managed config logic. It then
 * rewrites the tag map that logic returns, so each key and value is lowercase, holds only letters,
 * digits, hyphens and underscores, and is at most 63 characters long.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.variables.VariablesContext;

import java.util.AbstractMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class VertexAIDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

    private final VertexAIAPIDeployment deployment;
    private final VertexAIAPIDeploymentInfra infra;

    public VertexAIDeploymentConfigManager(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra, VariablesContext vc) {
        super(vc);
        this.deployment = deployment;
        this.infra = infra;
    }

    @Override
    protected VertexAIAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected VertexAIAPIDeploymentInfra getInfra() {
        return infra;
    }

    private static final int TAG_MAX_LENGTH = 63;
    public static final String TAGS_SANITIZATION_CHARACTER = "-";

    /**
     * Matches any one character that is not a letter, digit, hyphen or underscore. The hyphen is
     * escaped so that it is taken literally inside the class.
     */
    private static final Pattern SANITIZE_TAG = Pattern.compile("[^a-zA-Z0-9\\" + TAGS_SANITIZATION_CHARACTER + "_]");

    @Override
    public Map<String, String> prepareTags() {
        final Map<String, String> tags = super.prepareTags();
        // If two keys sanitize to the same string, the first value met is kept. A null key
        // or value fails in toLowerCase.
        return tags.entrySet().stream()
                // replace invalid chars and truncate both keys and values
                .map(entry -> new AbstractMap.SimpleEntry<>(sanitizeTag(entry.getKey()), sanitizeTag(entry.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
    }

    private String sanitizeTag(String tag) {
        // Lowercasing runs before the replacement, so no uppercase letter is left. For example,
        // "My Tag!" becomes "my tag!" and then "my-tag-".
        final String sanitizedTag = SANITIZE_TAG.matcher(tag.toLowerCase()).replaceAll(TAGS_SANITIZATION_CHARACTER);
        // Truncation runs after the replacement, so a sanitized tag of 70 characters keeps only
        // its first 63.
        final int endIdx = Math.min(sanitizedTag.length(), TAG_MAX_LENGTH);
        return sanitizedTag.substring(0, endIdx);
    }
}
