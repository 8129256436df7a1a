/*
 * Checks that a user-supplied securityContext override is YAML with exactly one top-level key,
 * securityContext, whose value is a mapping. Any other shape, or a parse error, becomes an
 * IllegalConfigurationException naming the property.
 */
package com.daltetra.dip.containers.exec.kubernetes;

import com.daltetra.dip.containers.exec.YamlUtils;
import com.daltetra.dip.exceptions.IllegalConfigurationException;

import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.yaml.snakeyaml.error.YAMLException;

@NullMarked
public class KubernetesSecurityContextUtils {
    private KubernetesSecurityContextUtils() {}

    /**
     * Parsing into Object accepts any YAML shape, so the shape check makes the decision. For
     * example, "securityContext: {}" passes, while a list, a scalar or a second top-level key
     * fails.
     */
    public static void throwExceptionIfSecurityContextIsNotValid(String securityContextYaml, String propertyKey) {
        var yamlUtils = new YamlUtils();
        try {
            var parsed = yamlUtils.readYAML(securityContextYaml, Object.class);
            if (!isSecurityContextValid(parsed))
                throw new IllegalConfigurationException("Invalid YAML for " + propertyKey + ": expected a single top-level securityContext mapping");
        } catch (YAMLException e) {
            throw new IllegalConfigurationException("Invalid YAML for " + propertyKey + ": " + e.getMessage());
        }
    }

    /**
     * A securityContext value that is null or a scalar fails the instanceof check, as does a
     * document that parses to null.
     */
    private static boolean isSecurityContextValid(Object parsedSecurityContext) {
        return
                parsedSecurityContext instanceof Map<?,?> parsedMap
                && (parsedMap.size() == 1 && parsedMap.get("securityContext") instanceof Map<?,?>);
    }
}
