/*
 * Renders text templates stored as classpath resources by substituting ${name} placeholders from a
 * map. Each template is read once as UTF-8 and cached under its resource path in a concurrent map,
 * and later calls reuse that text. A missing resource or a read failure is thrown as a
 * RuntimeException.
 */
package com.daltetra.dip.codestudio.runtime;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class TemplatedContentGenerator {
    private final Map<String, String> templates = new ConcurrentHashMap<>();

    private String loadTemplate(String pathInJar) {
        // The path follows Class.getResourceAsStream rules, so a path without a leading "/"
        // resolves relative to this class's package.
        try (InputStream is = TemplatedContentGenerator.class.getResourceAsStream(pathInJar)) {
            if (is == null) {
                throw new RuntimeException("Template file " + pathInJar + " not found");
            }
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String generate(final String pathInJar, Map<String, String> substitutions, boolean allowUndefinedVariables) {
        // If loading throws, computeIfAbsent records no entry, so the next call for the same path
        // tries to load it again.
        String template = templates.computeIfAbsent(pathInJar, (s) -> loadTemplate(pathInJar));

        StringSubstitutor sub = new StringSubstitutor(substitutions);
        // When undefined variables are not allowed, an unknown placeholder makes replace throw
        // IllegalArgumentException; when they are allowed, it stays in the output unchanged.
        sub.setEnableUndefinedVariableException(!allowUndefinedVariables);
        return sub.replace(template);
    }
}
