package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One subquery of a subqueries search source: the artifacts matching a nested source and filters
 * (Self), or the artifacts that those reference through a field (Reference).
 */
@UIModel
@PolyJSON({
        @Mapping(value = SubqueryArtifactSearchSourceConfig.Self.class, type = SubqueryArtifactSearchSourceConfig.Self.TYPE),
        @Mapping(value = SubqueryArtifactSearchSourceConfig.Reference.class, type = SubqueryArtifactSearchSourceConfig.Reference.TYPE),
})
public abstract class SubqueryArtifactSearchSourceConfig {
    public ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource;
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();

    public static class Self extends SubqueryArtifactSearchSourceConfig {
        public static final String TYPE = "self";
    }

    public static class Reference extends SubqueryArtifactSearchSourceConfig {
        public static final String TYPE = "reference";
        public String fieldId;
    }
}
