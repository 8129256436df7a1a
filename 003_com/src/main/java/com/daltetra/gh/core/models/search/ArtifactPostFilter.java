/*
 * Models post-filters as a small polymorphic hierarchy: each subclass carries a TYPE name and
 * public data, and its accept hands itself to the matching overload of IArtifactPostFilterVisitor,
 * so callers add behaviour by writing a visitor rather than by testing the subclass. Instances are
 * built through the static build factories and hold data only, no evaluation logic.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@PolyJSON({
    @Mapping(type = ArtifactPostFilter.FieldsPermissionsArtifactPostFilter.TYPE, value = ArtifactPostFilter.FieldsPermissionsArtifactPostFilter.class),
    @Mapping(type = ArtifactPostFilter.BackreferenceFillerArtifactPostFilter.TYPE, value = ArtifactPostFilter.BackreferenceFillerArtifactPostFilter.class),
})
public abstract class ArtifactPostFilter {
    // INTERFACE
    public interface IArtifactPostFilterVisitor {
        /**
         * One overload per subclass; each accept calls visit(this), and overload resolution on the
         * static type of this picks the right method.
         */
        void visit(FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter);
        void visit(BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter);
    }

    // METHODS
    public abstract void accept(IArtifactPostFilterVisitor artifactPostFilterVisitor);

    public static class FieldsPermissionsArtifactPostFilter extends ArtifactPostFilter {
        // CONSTANTS
        public final static String TYPE = "fields-permissions";

        // STATIC FACTORY METHOD
        public static FieldsPermissionsArtifactPostFilter build(@Nullable Map<String, List<FieldPermissionArtifactPostFilter>> fieldPermissionArtifactPostFilters){
            FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter = new FieldsPermissionsArtifactPostFilter();
            // A null map keeps the empty default; otherwise the entries are copied into a new
            // HashMap, so later changes to the caller's map are not seen, though the lists inside
            // are shared.
            if (fieldPermissionArtifactPostFilters != null)
                fieldsPermissionsArtifactPostFilter.fieldPermissionArtifactPostFilters = new HashMap<>(fieldPermissionArtifactPostFilters);
            return fieldsPermissionsArtifactPostFilter;
        }

        // ATTRIBUTES
        public Map<String, List<FieldPermissionArtifactPostFilter>> fieldPermissionArtifactPostFilters = new HashMap<>();

        // METHODs
        @Override
        public void accept(IArtifactPostFilterVisitor artifactPostFilterVisitor) {
            artifactPostFilterVisitor.visit(this);
        }
    }

    public static class BackreferenceFillerArtifactPostFilter extends ArtifactPostFilter {
        // CONSTANTS
        public final static String TYPE = "backreference-filler";

        // STATIC FACTORY METHOD
        public static BackreferenceFillerArtifactPostFilter build(
                BackreferenceFieldDefinition backReferenceFieldDefinition, BlueprintVersionId blueprintVersionId){
            // Both arguments are stored as given, with no null check, and the fields stay public
            // and mutable after construction.
            BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter = new BackreferenceFillerArtifactPostFilter();
            backreferenceFillerArtifactPostFilter.backreferenceFieldDefinition = backReferenceFieldDefinition;
            backreferenceFillerArtifactPostFilter.blueprintVersionId = blueprintVersionId;
            return backreferenceFillerArtifactPostFilter;
        }

        // ATTRIBUTEs
        public BackreferenceFieldDefinition backreferenceFieldDefinition;
        public BlueprintVersionId blueprintVersionId;

        // METHODS
        @Override
        public void accept(IArtifactPostFilterVisitor artifactPostFilterVisitor) {
            artifactPostFilterVisitor.visit(this);
        }
    }
}
