/*
 * Adapts the shared fully managed deployment config to Vertex AI by rewriting the base class's
 * tags into a form allowed as labels. Every key and value goes through sanitizeTag, which
 * lowercases it, replaces each disallowed character with a hyphen and cuts the result to 63
 * characters. The rewritten pairs are collected into a new map. The overridden getters return the
 * deployment and infra given to the constructor.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.variables.VariablesContext;

import java.util.AbstractMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class VertexAIDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

    public static final String TAGS_SANITIZATION_CHARACTER = "-";

    private final VertexAIAPIDeployment deployment;
    private final VertexAIAPIDeploymentInfra infra;

    public VertexAIDeploymentConfigManager(VertexAIAPIDeployment deployment,
                                           VertexAIAPIDeploymentInfra infra,
                                           VariablesContext vc) {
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

    /**
     * Matches any single character other than an ASCII letter, a digit, a hyphen or an underscore;
     * each match is replaced by one hyphen.
     */
    private static final Pattern SANITIZE_TAG = Pattern.compile("[^a-zA-Z0-9\\-_]");
    private static final int TAG_MAX_LENGTH = 63;

    /**
     * Keys and values are sanitized alike, so distinct keys can end up equal, e.g. "Team A" and
     * "team-a"; the first value met is kept.
     */
    @Override
    public @NonNull Map<String, String> prepareTags() {
        // The merge function keeps the first value when sanitized keys collide; without it,
        // Collectors.toMap would throw IllegalStateException on the duplicate key.
        return super.prepareTags().entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<>(
                        sanitizeTag(entry.getKey()),
                        sanitizeTag(entry.getValue())
                ))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
    }

    private String sanitizeTag(String tag) {
        // Lowercase, replace unsupported characters and truncate to the maximum label length
        String sanitizedTag = SANITIZE_TAG.matcher(tag.toLowerCase()).replaceAll(TAGS_SANITIZATION_CHARACTER);
        // A result of 63 characters or fewer is returned whole. For example, "Team A!" becomes
        // "team-a-" and is kept as is, while a 70-character result keeps only its first 63
        // characters.
        return sanitizedTag.substring(0, Math.min(sanitizedTag.length(), TAG_MAX_LENGTH));
    }
}
