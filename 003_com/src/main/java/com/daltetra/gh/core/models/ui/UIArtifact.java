/*
 * Bundles an artifact with everything the UI needs to show it. That covers its blueprint,
 * blueprint version and version trace, role and permission context, signoffs, optional
 * subscription level, and display details. The list and both detail objects start non-null, so
 * callers can fill them without null checks. getFurthestFinishedStepId reads both blueprintVersion
 * and artifact, so both must be set before it is called.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.security.PublicGlobalAPIKey;
import com.daltetra.gh.core.models.security.PublicGroup;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.iterators.ReverseListIterator;
import org.jspecify.annotations.Nullable;

@UIModel
public class UIArtifact {

    public Artifact artifact;
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
    @UINotRequired
    public List<Signoff> signoffs = new ArrayList<>();
    public Subscription.@Nullable SubscriptionLevel subscriptionLevel;
    /**
     * Pre-built so callers can set the nullable user, group, API key and link fields directly.
     */
    public UIArtifactDetails uiArtifactDetails = new UIArtifactDetails();
    /**
     * Reuses the blueprint version details type, whose two flags start false.
     */
    public UIBlueprintVersion.UIBlueprintVersionDetails uiBlueprintVersionDetails = new UIBlueprintVersion.UIBlueprintVersionDetails();


    @UIModel
    public static class UIArtifactDetails {
        public @Nullable PublicUser user;
        public @Nullable PublicGroup group;
        public @Nullable PublicGlobalAPIKey globalAPIKey;

        public @Nullable String daltetraLink;
        public @Nullable String daltetraFolderLink;
    }


    /**
     * Iterates on the BlueprintVersion steps in a reverse way, until we find a Workflow step that has a corresponding
     * artifact step *and* that is finished.
     * When none is found, return null.
     */
    public @Nullable String getFurthestFinishedStepId() {
        // Walks the step definitions from last to first, so the first hit is the latest finished
        // step in definition order. Example: definitions [a, b, c], where c is absent from the
        // artifact, b is present but unfinished, and a is finished. c and b are skipped and "a" is
        // returned.
        final ReverseListIterator<StepDefinition> reverseListIterator = new ReverseListIterator<StepDefinition>(blueprintVersion.workflowDefinition.stepDefinitions);
        while (reverseListIterator.hasNext()) {
            final StepDefinition stepDefinition = reverseListIterator.next();
            // Artifact steps are looked up by definition id, and a step the artifact never
            // recorded gives null and is skipped.
            final ArtifactWorkflowStep artifactWorkflowStep = artifact.workflow.steps.get(stepDefinition.id);

            if (artifactWorkflowStep != null && artifactWorkflowStep.isFinished()) {
                return stepDefinition.id;
            }
        }
        // Reached when no defined step is finished, including when the definition list is empty.
        return null;
    }

}
