/*
 * Bundles every part of an artifact search: source, filters, sort, pagination, post-filters and
 * named projections. accept walks each part with one visitor and visits the query itself last, so
 * the visitor has seen every part by the time it reaches the whole. Every build overload funnels
 * into the five-argument form. That form never sets projections, so queries made through build
 * start with an empty projection map.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.visitors.IArtifactSearchQueryVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactSearchQuery {

    /**
     * Defaults to the all-artifacts source, so a query made with the plain constructor already has
     * a source.
     */
    public ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource = new ArtifactSearchSourceConfig.AllArtifactSearchSource();
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();
    public @Nullable ArtifactSearchSort artifactSearchSort;
    public @Nullable ArtifactSearchPagination artifactSearchPagination;
    @UINotRequired
    public List<ArtifactPostFilter> artifactPostFilters = new ArrayList<>();
    @UINotRequired
    public Map<String, ArtifactProjection> artifactProjections = new HashMap<>();

    public void accept(IArtifactSearchQueryVisitor artifactSearchQueryVisitor) {
        // The same visitor is handed to the source, filter, sort and pagination accept methods, so
        // IArtifactSearchQueryVisitor has to be assignable to each of their visitor types.
        artifactSearchSource.accept(artifactSearchQueryVisitor);
        artifactFilters.forEach(filter -> filter.accept(artifactSearchQueryVisitor));
        if (artifactSearchSort != null) {
            artifactSearchSort.accept(artifactSearchQueryVisitor);
        }
        if (artifactSearchPagination != null) {
            artifactSearchPagination.accept(artifactSearchQueryVisitor);
        }
        // Post-filters and projections are null-checked, unlike artifactFilters, because these
        // public optional fields may be set to null after construction despite their defaults.
        if (artifactPostFilters != null) {
            artifactPostFilters.forEach(filter -> filter.accept(artifactSearchQueryVisitor));
        }
        if (artifactProjections != null) {
            // HashMap iteration order is unspecified, so projections are visited in no fixed
            // order; each one receives its map key as projectionId.
            artifactProjections.forEach((projectionId, projection) -> projection.accept(artifactSearchQueryVisitor, projectionId));
        }
        artifactSearchQueryVisitor.visit(this);
    }

    public static ArtifactSearchQuery build(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {
        return build(artifactSearchSource, null);
    }

    public static ArtifactSearchQuery build(ArtifactFilter... artifactFilters) {
        // Arrays.asList wraps the varargs array, and the five-argument build then copies it, so
        // the query does not keep a view onto the array.
        return build(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), Arrays.asList(artifactFilters));
    }

    public static ArtifactSearchQuery build(@Nullable List<ArtifactFilter> artifactFilters) {
        return build(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), artifactFilters);
    }

    public static ArtifactSearchQuery build(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters) {
        return build(artifactSearchSource, artifactFilters, null, null, null);
    }

    public static ArtifactSearchQuery build(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters, @Nullable ArtifactSearchSort artifactSearchSort, @Nullable ArtifactSearchPagination artifactSearchPagination, @Nullable List<ArtifactPostFilter> artifactPostFilters) {
        ArtifactSearchQuery query = new ArtifactSearchQuery();

        query.artifactSearchSource = artifactSearchSource;
        // Null filters keep the empty default list, and a non-null list is copied so the caller's
        // list stays independent. Sort and pagination are stored as given, null included.
        if (artifactFilters != null) {
            query.artifactFilters = new ArrayList<>(artifactFilters);
        }
        query.artifactSearchSort = artifactSearchSort;
        query.artifactSearchPagination = artifactSearchPagination;
        if (artifactPostFilters != null) {
            query.artifactPostFilters = new ArrayList<>(artifactPostFilters);
        }
        return query;
    }
}
