/*
 * Declares a search over documentation entries: a query, the caller's auth context, a fetch size
 * and a list of object types go in, and a list of SearchEntry records comes out.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.security.AuthCtx;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface CobuildPythonDocPortalSearchBackend {

    /**
     * Every descriptive field may be null; only score is always present.
     */
    public record SearchEntry(
            @Nullable String nodeType,
            @Nullable String name,
            @Nullable String projectKey,
            @Nullable String packageScope,
            @Nullable String packageName,
            @Nullable String moduleName,
            @Nullable String className,
            @Nullable String functionName,
            @Nullable String importPath,
            @Nullable String arguments,
            @Nullable String docstring,
            double score
    ) {}

    List<SearchEntry> search(String query, AuthCtx authCtx, int fetchSize, List<String> objectTypes) throws Exception;

}
