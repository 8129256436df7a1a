package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IArtifactSignoffsVisitor;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Visitor that checks an artifact's signoffs: one signoff per step, at most one cycle per signoff,
 * and required fields and ISO date-times on cycles, feedbacks and approvals.
 */
public class ArtifactSignoffsValidator implements IArtifactSignoffsVisitor {

    // Use an instance of SignoffConfigurationValidator everywhere we need to validate a SignoffConfiguration
    public final SignoffConfigurationValidator signoffConfigurationValidator = new SignoffConfigurationValidator();

    @Override
    public void visit(ArtifactSignoffs artifactSignoffs) {
        // Validate artifact ID format
        ValidatorUtils.validateThat(IdentifiersUtils.isValidArtifactId(artifactSignoffs.artifactId),
                "Invalid artifact Id: '%s'", artifactSignoffs.artifactId);

        // Verify that we don't have multiple Signoffs for the same step
        final Set<String> stepIdsWithMultipleSignoffs = artifactSignoffs.signoffs.stream()
                .collect(Collectors.groupingBy(signoff -> signoff.stepId, Collectors.summingInt(signoff -> 1))) // grouping by stepId and count elements
                .entrySet().stream()
                .filter(entry -> entry.getValue() > 1)// filtering the entries that have more than one element
                .map(entry -> entry.getKey())// extracting the stepId;
                .collect(Collectors.toSet());

        ValidatorUtils.validateThat(stepIdsWithMultipleSignoffs.isEmpty(),
                "Only one Signoff is possible per step. Step Ids with multiple Signoffs: %s",
                stepIdsWithMultipleSignoffs);
    }

    /**
     * A signoff with no cycle passes; only two or more cycles are rejected.
     */
    @Override
    public void visit(Signoff signoff) {
        // Verify that we have at most one cycle inside the Signoff
        ValidatorUtils.validateThat(signoff.cycles.size() <= 1, "Only one Signoff cycle is possible for now");
    }

    @Override
    public void visit(SignoffCycle cycle) {
        // Verify Status
        ValidatorUtils.validateThat(cycle.status != null, "Cycle status cannot be null");

        // Verify format of StatusDate
        ValidatorUtils.validateIsIsoOffsetDateTime(cycle.statusDate,
                "Cycle statusDate has the wrong format \'%s\', use ISO date-time", cycle.statusDate);

        // Verify that all commenter group ids in cycle.feedbackResponses exist in cycle.configuration.feedbackUsersGroups
        final Set<String> feedbacksGroupsIds = cycle.configuration.feedbackUsersGroups.stream()
                .map(group -> group.id)
                .collect(Collectors.toSet());
        // Feedback responses must only use groups declared in the cycle's configuration. An empty
        // response list passes, and configured groups without a response are allowed.
        final Set<String> feedbacksResponsesGroupsIds = cycle.feedbackResponses.stream()
                .map(response -> response.groupId)
                .collect(Collectors.toSet());

        ValidatorUtils.validateThat(feedbacksGroupsIds.containsAll(feedbacksResponsesGroupsIds), "Invalid signoff cycle: there is at least one commenter group id in the Cycle object that does not exist in the Signoff Configuration. Group ids in cycle: \'%s\', Group ids in Signoff configuration: \'%s\'",
                feedbacksResponsesGroupsIds,
                feedbacksGroupsIds);
    }

    @Override
    public void visit(SignoffFeedback feedback) {
        // Verify groupId
        ValidatorUtils.validateThat(StringUtils.isNotBlank(feedback.groupId), "Group id is required");

        // Verify status
        ValidatorUtils.validateThat(feedback.status != null, "Status is required");

        // Verify format of creationDate
        ValidatorUtils.validateIsIsoOffsetDateTime(feedback.creationDate,
                "Creation Date has the wrong format \'%s\', use ISO date-time", feedback.creationDate);

        // Verify user
        ValidatorUtils.validateThat(StringUtils.isNotBlank(feedback.user), "Feedback user login is required");
    }

    @Override
    public void visit(SignoffApproval approval) {
        // Verify status
        ValidatorUtils.validateThat(approval.status != null, "Status is required");

        // Verify format of creationDate
        ValidatorUtils.validateIsIsoOffsetDateTime(approval.creationDate,
                "Creation Date has the wrong format \'%s\', use ISO date-time", approval.creationDate);

        // Verify user
        ValidatorUtils.validateThat(StringUtils.isNotBlank(approval.user), "Approver login is required");
    }

    /**
     * Signoff configuration rules live in SignoffConfigurationValidator so this class and
     * BlueprintVersionSignoffConfigurationsValidator apply the same ones.
     */
    @Override
    public void visit(SignoffConfiguration signoffConfiguration) {
        // Delegate the validation to the dedicated signoffConfigurationValidator
        signoffConfiguration.accept(signoffConfigurationValidator);
    }
}
