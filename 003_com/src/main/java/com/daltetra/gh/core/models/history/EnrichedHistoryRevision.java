/*
 * Models one history revision together with the entity state before and after it. An abstract base
 * has one nested subclass per entity kind, and each subclass keeps its own typed before and after
 * fields. The PolyJSON annotation ties each entityType string to one of these subclasses.
 * Consumers call accept with an IEnrichedHistoryRevisionVisitor, and each subclass hands itself to
 * the visit overload for its own type, so callers handle every kind without instanceof checks.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;

import java.util.List;

/**
 * Thirteen entityType strings map one-to-one to the thirteen nested subclasses; for example, ROLE
 * maps to EnrichedHistoryRoleRevision and TIME_SERIES to EnrichedHistoryTimeSeriesRevision. Adding
 * an entity kind means a new nested class, a new entry here with its own type string, and a new
 * visit overload in IEnrichedHistoryRevisionVisitor.
 */
@PolyJSON(typeProperty = "entityType", value = { @Mapping(type = "BLUEPRINT", value = EnrichedHistoryRevision.EnrichedHistoryBlueprintRevision.class), @Mapping(type = "BLUEPRINT_VERSION", value = EnrichedHistoryRevision.EnrichedHistoryBlueprintVersionRevision.class),
        @Mapping(type = "BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS", value = EnrichedHistoryRevision.EnrichedHistoryBlueprintVersionSignoffConfigurationsRevision.class), @Mapping(type = "ARTIFACT", value = EnrichedHistoryRevision.EnrichedHistoryArtifactRevision.class),
        @Mapping(type = "ARTIFACT_SIGNOFFS", value = EnrichedHistoryRevision.EnrichedHistoryArtifactSignoffsRevision.class), @Mapping(type = "UPLOADED_FILE", value = EnrichedHistoryRevision.EnrichedHistoryUploadedFileRevision.class), @Mapping(type = "ROLE", value = EnrichedHistoryRevision.EnrichedHistoryRoleRevision.class),
        @Mapping(type = "BLUEPRINT_ROLE_ASSIGNMENTS", value = EnrichedHistoryRevision.EnrichedHistoryBlueprintRoleAssignmentsRevision.class), @Mapping(type = "BLUEPRINT_PERMISSIONS", value = EnrichedHistoryRevision.EnrichedHistoryBlueprintPermissionsRevision.class),
        @Mapping(type = "CUSTOM_PAGE", value = EnrichedHistoryRevision.EnrichedHistoryCustomPageRevision.class), @Mapping(type = "GOVERN_CONFIGURATION", value = EnrichedHistoryRevision.EnrichedHistoryGovernConfigurationRevision.class),
        @Mapping(type = "TIME_SERIES", value = EnrichedHistoryRevision.EnrichedHistoryTimeSeriesRevision.class), @Mapping(type = "REFERENCE_RELATIONSHIP", value = EnrichedHistoryRevision.EnrichedHistoryReferenceRelationship.class) })
//@formatter:off
public abstract class EnrichedHistoryRevision {
//@formatter:on

    public HistoryRevision historyRevision;
    // This is a primitive long, so it reads 0 rather than null when never assigned.
    public long previousRevision;

    // This is the double-dispatch hook. Each subclass calls visitor.visit(this), and because this
    // has the subclass's static type there, Java picks the matching overload at compile time.
    // Since the method is abstract, a new subclass will not compile until it overrides it.
    public abstract void accept(IEnrichedHistoryRevisionVisitor visitor);

    // Holds Blueprint snapshots around the revision. Either one stays null unless it is assigned.
    public static class EnrichedHistoryBlueprintRevision extends EnrichedHistoryRevision {

        public Blueprint before;
        public Blueprint after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            // Binds to visit(EnrichedHistoryBlueprintRevision), because this is typed as this
            // nested class.
            visitor.visit(this);
        }
    }

    // Holds BlueprintVersion snapshots before and after the revision.
    public static class EnrichedHistoryBlueprintVersionRevision extends EnrichedHistoryRevision {

        public BlueprintVersion before;
        public BlueprintVersion after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds signoff configuration snapshots for a blueprint version before and after the revision.
    public static class EnrichedHistoryBlueprintVersionSignoffConfigurationsRevision extends EnrichedHistoryRevision {

        public BlueprintVersionSignoffConfigurations before;
        public BlueprintVersionSignoffConfigurations after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds Artifact snapshots before and after the revision.
    public static class EnrichedHistoryArtifactRevision extends EnrichedHistoryRevision {

        public Artifact before;
        public Artifact after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds ArtifactSignoffs snapshots before and after the revision.
    public static class EnrichedHistoryArtifactSignoffsRevision extends EnrichedHistoryRevision {

        public ArtifactSignoffs before;
        public ArtifactSignoffs after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds UploadedFile snapshots before and after the revision.
    public static class EnrichedHistoryUploadedFileRevision extends EnrichedHistoryRevision {

        public UploadedFile before;
        public UploadedFile after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds Role snapshots before and after the revision.
    public static class EnrichedHistoryRoleRevision extends EnrichedHistoryRevision {

        public Role before;
        public Role after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds BlueprintRoleAssignments snapshots before and after the revision.
    public static class EnrichedHistoryBlueprintRoleAssignmentsRevision extends EnrichedHistoryRevision {

        public BlueprintRoleAssignments before;
        public BlueprintRoleAssignments after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds BlueprintPermissions snapshots before and after the revision.
    public static class EnrichedHistoryBlueprintPermissionsRevision extends EnrichedHistoryRevision {

        public BlueprintPermissions before;
        public BlueprintPermissions after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds CustomPage snapshots before and after the revision.
    public static class EnrichedHistoryCustomPageRevision extends EnrichedHistoryRevision {

        public CustomPage before;
        public CustomPage after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds GovernConfiguration snapshots before and after the revision.
    public static class EnrichedHistoryGovernConfigurationRevision extends EnrichedHistoryRevision {

        public GovernConfiguration before;
        public GovernConfiguration after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Unlike the other kinds, the states here are whole lists of datapoints rather than a single
    // entity object, so a consumer compares one list with the other.
    public static class EnrichedHistoryTimeSeriesRevision extends EnrichedHistoryRevision {

        public List<TimeSeriesDatapoint> before;
        public List<TimeSeriesDatapoint> after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Named without the Revision suffix its siblings use. The mapping and the visitor refer to it
    // by this exact name, so a rename must touch all three.
    public static class EnrichedHistoryReferenceRelationship extends EnrichedHistoryRevision {

        public ReferenceRelationship before;
        public ReferenceRelationship after;

        @Override
        public void accept(IEnrichedHistoryRevisionVisitor visitor) {
            visitor.visit(this);
        }
    }

}
