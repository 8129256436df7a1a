/*
 * Visitor over each concrete enriched history revision kind, with one visit overload for each of
 * the thirteen nested subclasses of EnrichedHistoryRevision. Every overload is an empty default,
 * so an implementation overrides only the kinds it needs and does nothing for the rest. Dispatch
 * happens in each subclass's accept, which calls visit(this) and so reaches the overload for its
 * own type.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryArtifactRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryArtifactSignoffsRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryBlueprintPermissionsRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryBlueprintRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryBlueprintRoleAssignmentsRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryBlueprintVersionRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryBlueprintVersionSignoffConfigurationsRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryCustomPageRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryGovernConfigurationRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryReferenceRelationship;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryRoleRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryTimeSeriesRevision;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision.EnrichedHistoryUploadedFileRevision;

/**
 * A new revision subclass needs a matching overload here. Otherwise its visit(this) call finds no
 * overload whose parameter fits, and the code does not compile.
 */
public interface IEnrichedHistoryRevisionVisitor {

    /**
     * Empty default: a visitor that does not override this ignores blueprint revisions.
     */
    default void visit(EnrichedHistoryBlueprintRevision enrichedHistoryBlueprintRevision) {

    }

    default void visit(EnrichedHistoryBlueprintVersionRevision enrichedHistoryBlueprintVersionRevision) {

    }

    default void visit(EnrichedHistoryBlueprintVersionSignoffConfigurationsRevision enrichedHistoryBlueprintVersionSignoffConfigurationsRevision) {

    }

    default void visit(EnrichedHistoryArtifactRevision enrichedHistoryArtifactRevision) {

    }

    default void visit(EnrichedHistoryArtifactSignoffsRevision enrichedHistoryArtifactSignoffsRevision) {

    }

    /**
     * Empty default. Override it to read the before and after UploadedFile snapshots.
     */
    default void visit(EnrichedHistoryUploadedFileRevision enrichedHistoryUploadedFileRevision) {

    }

    default void visit(EnrichedHistoryRoleRevision enrichedHistoryRoleRevision) {

    }

    default void visit(EnrichedHistoryBlueprintRoleAssignmentsRevision enrichedHistoryBlueprintRoleAssignmentsRevision) {

    }

    default void visit(EnrichedHistoryBlueprintPermissionsRevision enrichedHistoryBlueprintPermissionsRevision) {

    }

    default void visit(EnrichedHistoryCustomPageRevision enrichedHistoryCustomPageRevision) {

    }

    default void visit(EnrichedHistoryGovernConfigurationRevision enrichedHistoryGovernConfigurationRevision) {

    }

    /**
     * Receives the list-valued time-series revision. Override it to compare the before and after
     * datapoint lists.
     */
    default void visit(EnrichedHistoryTimeSeriesRevision enrichedHistoryTimeSeriesRevision) {

    }

    /**
     * Takes the class named EnrichedHistoryReferenceRelationship, which lacks the Revision suffix
     * of its siblings.
     */
    default void visit(EnrichedHistoryReferenceRelationship enrichedHistoryReferenceRelationship) {

    }

}
