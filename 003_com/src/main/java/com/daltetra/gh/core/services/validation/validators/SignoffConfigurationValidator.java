/*
 * Validates a sign-off configuration as a visitor: its composite id, title and feedback group ids,
 * each users group, the optional date of each user, the recurrence interval, and every kind of
 * users container. Each users container visited is also added, after its check, to the public
 * usersContainersExtraction, so a caller can read back all containers met during a traversal. That
 * collection grows across every visit made by the same instance.
 */
package com.daltetra.gh.core.services.validation.validators;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateIsIsoOffsetDateTime;
import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import org.apache.commons.lang3.StringUtils;

public class SignoffConfigurationValidator implements ISignoffConfigurationVisitor {

    /**
     * Shared by all container visits of this instance and never reset here, so reusing one
     * validator merges containers from several configurations.
     */
    public final UsersContainersExtraction usersContainersExtraction = new UsersContainersExtraction();

    @Override
    public void visit(SignoffConfiguration signoffConfiguration) {
        // The checks walk the id from the outside in: id, then blueprintVersionId, then its
        // blueprintId and versionId strings, then stepId, so each one reads fields of an object
        // checked just before.
        validateThat(signoffConfiguration.id != null, "SignoffConfiguration id cannot be null");
        validateThat(signoffConfiguration.id.blueprintVersionId != null, "SignoffConfiguration id.blueprintVersionId cannot be null");
        validateThat(StringUtils.isNotBlank(signoffConfiguration.id.blueprintVersionId.blueprintId), "SignoffConfiguration id.blueprintVersionId.blueprintId cannot be empty");
        validateThat(StringUtils.isNotBlank(signoffConfiguration.id.blueprintVersionId.versionId), "SignoffConfiguration id.blueprintVersionId.versionId cannot be empty");
        validateThat(StringUtils.isNotBlank(signoffConfiguration.id.stepId), "SignoffConfiguration id.stepId cannot be empty");

        validateThat(StringUtils.isNotBlank(signoffConfiguration.title), "SignoffConfiguration title is required");

        // Blank ids are dropped and repeats merged before counting, so the count equals the list
        // size only when every id is non-blank and unique. Ids "a", "a", "" give a count of 1
        // against a size of 3 and fail, while "a", "b" give 2 of 2 and pass.
        long nbDistinctCommentersGroupsIds = signoffConfiguration.feedbackUsersGroups.stream()
                .map(group -> group.id)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .count();
        validateThat(nbDistinctCommentersGroupsIds == signoffConfiguration.feedbackUsersGroups.size(), "Invalid sign-off configuration: " +
                "some feedbacks groups ids are not uniques and/or empty");
    }

    @Override
    public void visit(SignoffUsersGroup usersGroup) {
        IdentifiersUtils.validateThatIsHumanReadableId(usersGroup.id, "Users group ID");
        validateThat(StringUtils.isNotBlank(usersGroup.title), "Users group title is required");
    }

    @Override
    public void visit(SignoffUser signoffUser) {
        // addedOn is optional; only a non-null value must be an ISO offset date-time, and the bad
        // value is quoted in the message.
        if (signoffUser.addedOn != null) {
            validateIsIsoOffsetDateTime(signoffUser.addedOn, "The addedOn has the wrong format '%s', use ISO date-time", signoffUser.addedOn);
        }
    }

    @Override
    public void visit(UserUsersContainer userUsersContainer) {
        validateThat(StringUtils.isNotBlank(userUsersContainer.login), "Login of the user is required");
        // Recorded after its check, so the extraction holds this user alongside the roles, groups
        // and API keys met in the same traversal.
        usersContainersExtraction.add(userUsersContainer);
    }

    @Override
    public void visit(RoleUsersContainer roleUsersContainer) {
        // Role ids go through IdentifiersUtils.isValidRoleId rather than the non-blank test used
        // for logins, group names and API key ids.
        validateThat(IdentifiersUtils.isValidRoleId(roleUsersContainer.roleId), "The role Id '%s' is invalid", roleUsersContainer.roleId);
        usersContainersExtraction.add(roleUsersContainer);
    }

    @Override
    public void visit(GroupUsersContainer groupUsersContainer) {
        validateThat(StringUtils.isNotBlank(groupUsersContainer.groupName), "Name of the group is required");
        usersContainersExtraction.add(groupUsersContainer);
    }

    @Override
    public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
        validateThat(StringUtils.isNotBlank(globalAPIKeyUsersContainer.globalAPIKeyId), "API Key id is required");
        usersContainersExtraction.add(globalAPIKeyUsersContainer);
    }

    @Override
    public void visit(SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) {
        validateThat(signoffRecurrenceConfiguration.years >= 0, "Recurrence interval attribute ('years') must be >= 0");
        validateThat(signoffRecurrenceConfiguration.months >= 0, "Recurrence interval attribute ('months') must be >= 0");
        validateThat(signoffRecurrenceConfiguration.weeks >= 0, "Recurrence interval attribute ('weeks') must be >= 0");
        validateThat(signoffRecurrenceConfiguration.days >= 0, "Recurrence interval attribute ('days') must be >= 0");
        // Negative parts are refused first. An activated recurrence then needs a positive total:
        // weeks 2 with the rest 0 sums to 2 and passes, and all zeros fail. All zeros pass when
        // the recurrence is not activated.
        if (signoffRecurrenceConfiguration.activated){
            validateThat(signoffRecurrenceConfiguration.years + signoffRecurrenceConfiguration.months + signoffRecurrenceConfiguration.weeks + signoffRecurrenceConfiguration.days > 0,
                    "A recurrence interval must be set (at least one of the following attributes: 'years', 'months', 'weeks', 'days' must be greater than 0)");
        }
    }

}
