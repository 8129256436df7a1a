/*
 * Defines the polymorphic search source of a search configuration: an abstract base type and two
 * concrete kinds, one covering all artifacts and one made of subquery configurations. The PolyJSON
 * annotation pairs each subclass with its TYPE string. Each kind says whether it is empty: the
 * all-artifacts source never is, and the subqueries source is empty when its list is null or has
 * no elements. accept dispatches to a search source visitor through the base type.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.visitors.IArtifactSearchSourceVisitor;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@UIModel
public class ArtifactSearchSourceConfig {

    /**
     * Each mapping pairs a subclass with its TYPE constant, so a new source kind needs a matching
     * entry here.
     */
    @PolyJSON(value = {
            @Mapping(value = AllArtifactSearchSource.class, type = AllArtifactSearchSource.TYPE),
            @Mapping(value = SubqueriesArtifactSearchSource.class, type = SubqueriesArtifactSearchSource.TYPE),
    })
    public abstract static class ArtifactSearchSource {
        public abstract boolean isSearchSourceEmpty();

        // The argument's static type is ArtifactSearchSource, so Java picks the visit overload for
        // the base type even when it is called on a subclass.
        public void accept(IArtifactSearchSourceVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class AllArtifactSearchSource extends ArtifactSearchSource {
        public final static String TYPE = "all";

        public static AllArtifactSearchSource build() {
            return new AllArtifactSearchSource();
        }

        @Override
        public boolean isSearchSourceEmpty() {
            // Covering all artifacts, this source never counts as empty.
            return false;
        }
    }

    public static class SubqueriesArtifactSearchSource extends ArtifactSearchSource {
        public final static String TYPE = "subqueries";

        public List<SubqueryArtifactSearchSourceConfig> subqueriesArtifactSearchSourceConfigs;

        /**
         * A no-argument instance starts with an empty, growable list, so it reports itself empty.
         */
        public SubqueriesArtifactSearchSource() {
            subqueriesArtifactSearchSourceConfigs = new ArrayList<>();
        }

        public static SubqueriesArtifactSearchSource build(SubqueryArtifactSearchSourceConfig... artifactSearchSourceSubqueryConfigs) {
            SubqueriesArtifactSearchSource source = new SubqueriesArtifactSearchSource();
            // Arrays.asList gives a fixed-size list backed by the argument array, so add or remove
            // on it throws UnsupportedOperationException. With no arguments the list is empty and
            // the source reports empty.
            source.subqueriesArtifactSearchSourceConfigs = Arrays.asList(artifactSearchSourceSubqueryConfigs);
            return source;
        }

        @Override
        public boolean isSearchSourceEmpty() {
            // CollectionUtils.isEmpty returns true for both a null and an empty list.
            return CollectionUtils.isEmpty(subqueriesArtifactSearchSourceConfigs);
        }
    }
}
