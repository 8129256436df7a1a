/*
 * Extends Spring MVC's handler mapping so that each mapping built by the parent also accepts the
 * slash-terminated form of each pattern that lacks one. The extra form is kept only if the
 * configured parser accepts it. The mapping is rebuilt only when at least one pattern was added.
 */
package com.daltetra.dip.server;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.pattern.PathPatternParser;
import org.springframework.web.util.pattern.PatternParseException;

/**
 * This class adds both URL versions (with and without trailing slash) to the request mappings to keep backwards compatibility.
 */
public class LegacyTrailingSlashRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        RequestMappingInfo mapping = super.getMappingForMethod(method, handlerType);
        if (mapping == null) {
            return null;
        }

        Set<String> patterns = mapping.getPatternValues();
        // LinkedHashSet keeps each variant right after its source and drops duplicates. For
        // patterns "/a" and "/a/", the variant "/a/" is already present, so the size stays 2 and
        // the original mapping is returned.
        Set<String> expandedPatterns = new LinkedHashSet<>();

        PathPatternParser patternParser = this.getBuilderConfiguration().getPatternParserToUse();

        for (String pattern : patterns) {
            expandedPatterns.add(pattern);
            getAlternateTrailingSlashPattern(pattern, patternParser).ifPresent(expandedPatterns::add);
        }

        // Variants are only ever added, never substituted, so equal sizes mean nothing new was
        // produced.
        if (expandedPatterns.size() == patterns.size()) {
            // no additional pattern needs to be added
            return mapping;
        } else {
            return mapping.mutate().paths(expandedPatterns.toArray(String[]::new)).build();
        }

    }

    private Optional<String> getAlternateTrailingSlashPattern(String pattern, PathPatternParser patternParser) {
        // Empty, root and already slash-terminated patterns get no variant; "/api/x" yields
        // "/api/x/".
        if (pattern.isEmpty() || "/".equals(pattern) || pattern.endsWith("/")) {
            return Optional.empty();
        } else {
            return Optional.of(pattern + "/")
                .filter(p -> this.isValidPattern(p, patternParser));
        }
    }

    /**
     * A parse failure drops the variant, so only the original pattern is registered for it.
     */
    private boolean isValidPattern(String pattern, PathPatternParser patternParser) {
        if (patternParser == null) {
            // No pattern parser => only exact matching and we have no way to know the
            // original patterns
            return true;
        }
        try {
            patternParser.parse(pattern);
            return true;
        } catch (PatternParseException e) {
            return false;
        }
    }
}
