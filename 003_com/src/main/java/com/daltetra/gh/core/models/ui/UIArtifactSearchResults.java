/*
 * Models one page of artifact search results behind one abstract type, in one of two shapes: full
 * UIArtifact entries or projected ones. The PolyJSON mappings tie each subclass to its TYPE
 * string, so a serialized result names the shape it holds. The static builders set hasNextPage and
 * copy the given list into the matching subclass.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
        @Mapping(value = UIArtifactSearchResults.UIFullArtifactSearchResults.class, type = UIArtifactSearchResults.UIFullArtifactSearchResults.TYPE),
        @Mapping(value = UIArtifactSearchResults.UIProjectedArtifactSearchResults.class, type = UIArtifactSearchResults.UIProjectedArtifactSearchResults.TYPE)
})
public abstract class UIArtifactSearchResults {

    public boolean hasNextPage;


    public static class UIFullArtifactSearchResults extends UIArtifactSearchResults {

        /**
         * Used as the type value in the PolyJSON mapping above, so it is part of the serialized
         * form.
         */
        public static final String TYPE = "full";

        public List<UIArtifact> uiArtifacts = new ArrayList<>();
    }


    public static class UIProjectedArtifactSearchResults extends UIArtifactSearchResults {

        public static final String TYPE = "projected";

        public List<UIProjectedArtifact> uiProjectedArtifacts = new ArrayList<>();
    }


    public static UIFullArtifactSearchResults build(boolean hasNextPage, @Nullable List<UIArtifact> uiArtifacts) {

        final UIFullArtifactSearchResults uiArtifactSearchResults = new UIFullArtifactSearchResults();
        uiArtifactSearchResults.hasNextPage = hasNextPage;

        // A null list keeps the default empty list. Otherwise a shallow copy is taken, so later
        // changes to the caller's list do not show here.
        if (uiArtifacts != null) {
            uiArtifactSearchResults.uiArtifacts = new ArrayList<>(uiArtifacts);
        }

        return uiArtifactSearchResults;
    }

    public static UIProjectedArtifactSearchResults buildProjected(boolean hasNextPage, @Nullable List<UIProjectedArtifact> uiProjectedArtifacts) {

        final UIProjectedArtifactSearchResults uiProjectedArtifactSearchResults = new UIProjectedArtifactSearchResults();
        uiProjectedArtifactSearchResults.hasNextPage = hasNextPage;

        // Same null handling and copying as build, for projected entries.
        if (uiProjectedArtifacts != null) {
            uiProjectedArtifactSearchResults.uiProjectedArtifacts = new ArrayList<>(uiProjectedArtifacts);
        }

        return uiProjectedArtifactSearchResults;
    }
}
