/*
 * Adapts the doc-portal Python search service to the cobuild search backend: a query, caller
 * context, result cap and project list are forwarded, and each returned hit's source map and score
 * become one SearchEntry, in the service's order.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalSearchService;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class DefaultCobuildPythonDocPortalSearchBackend implements CobuildPythonDocPortalSearchBackend {

    private final PythonDocPortalSearchService pythonDocPortalSearchService;

    public DefaultCobuildPythonDocPortalSearchBackend(PythonDocPortalSearchService pythonDocPortalSearchService) {
        this.pythonDocPortalSearchService = pythonDocPortalSearchService;
    }

    @Override
    public List<SearchEntry> search(String query, AuthCtx authCtx, int maxResults, List<String> accessibleProjects) throws Exception {
        // maxResults travels only inside the service's Options, and any exception from the service
        // propagates unchanged; toList returns an unmodifiable list.
        return pythonDocPortalSearchService.search(query, authCtx, new PythonDocPortalSearchService.Options(maxResults), accessibleProjects)
                .hits
                .stream()
                .map(hit -> toSearchEntry(hit._source, hit._score))
                .toList();
    }

    /**
     * Fields are passed by position, so this order must track SearchEntry's constructor exactly;
     * swapping two keys would silently mislabel values.
     */
    private SearchEntry toSearchEntry(Map<String, Object> source, double score) {
        return new SearchEntry(
                stringValue(source, "nodeType"),
                stringValue(source, "name"),
                stringValue(source, "projectKey"),
                stringValue(source, "packageScope"),
                stringValue(source, "packageName"),
                stringValue(source, "moduleName"),
                stringValue(source, "className"),
                stringValue(source, "functionName"),
                stringValue(source, "importPath"),
                stringValue(source, "arguments"),
                stringValue(source, "docstring"),
                score
        );
    }

    @Nullable
    private String stringValue(Map<String, Object> source, String key) {
        // A missing key and a stored null both give null; non-string values are rendered with
        // toString.
        Object value = source.get(key);
        return value != null ? value.toString() : null;
    }
}
