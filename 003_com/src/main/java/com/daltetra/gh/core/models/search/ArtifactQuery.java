/*
 * Builds a search query from a varargs list of filters and an optional sort; the shorter build
 * overload delegates to the longer one with no sort.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Query used to search artifacts, made of filters and an optional sort.
 */
@UIModel
public class ArtifactQuery {
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();
    @UINullable
    public ArtifactSearchSort artifactSearchSort;

    public static ArtifactQuery build(ArtifactFilter... artifactFilters) {
        // Passes a null sort, which the nullable sort field allows.
        return build(null, artifactFilters);
    }

    public static ArtifactQuery build(ArtifactSearchSort artifactSearchSort, ArtifactFilter... artifactFilters) {
        ArtifactQuery query = new ArtifactQuery();
        // Arrays.asList returns a fixed-size list backed by the array, so adding filters after
        // build throws, unlike the growable default list.
        query.artifactFilters    = Arrays.asList(artifactFilters);
        query.artifactSearchSort = artifactSearchSort;
        return query;
    }
}
