/*
 * Search access over artifacts of a given source: a streaming search with optional filters, sort
 * and free text, the query builder behind it, and total or per-blueprint-version counts that take
 * filters only.
 */
package com.daltetra.gh.core.storage.search;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public interface IArtifactSearchDAO {
    Stream<PartialEnrichedArtifact> searchStream(
        ArtifactSearchSourceConfig.ArtifactSearchSource source,
        // filters are optional
        @Nullable List<ArtifactFilter> filters,
        // sort is optional
        @Nullable ArtifactSearchSort sort,
        // text is optional
        @Nullable String text
    ) throws IOException;

    /**
     * Returns the query without running it; unlike searchStream, filters is not marked nullable
     * here, so pass an empty list when there are none.
     */
    SQLQuery<?> buildSqlQuery(ArtifactSearchSourceConfig.ArtifactSearchSource source, List<ArtifactFilter> filters, @Nullable ArtifactSearchSort sort, @Nullable String text);

    /** Count items in the full search. Filter allowed (optional). */
    long searchCount(
            ArtifactSearchSourceConfig.ArtifactSearchSource source,
            @Nullable List<ArtifactFilter> filters
    ) throws IOException;

    /** Counts grouped by blueprint version. Filter allowed (optional). */
    Map<BlueprintVersionId, Long> countByBlueprintVersion(
            ArtifactSearchSourceConfig.ArtifactSearchSource source,
            @Nullable List<ArtifactFilter> filters
    ) throws IOException;
}
