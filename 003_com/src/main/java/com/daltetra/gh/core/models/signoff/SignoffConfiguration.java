/*
 * Describes a sign-off: its title, whether it is mandatory, its feedback groups, approvers and
 * recurrence settings. accept hands the visitor every feedback group, then every approver, then
 * the recurrence settings, and the configuration itself last. findFeedbackGroupById looks up a
 * group by exact id.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.Nullable;

public class SignoffConfiguration {

    public SignoffConfigurationId id;
    public String title;
    public @Nullable String description;
    /**
     * Defaults to true, so a configuration whose flag is never set counts as blocking in
     * Signoff.isBlocking until the sign-off is approved.
     */
    public boolean mandatory = true;
    public List<SignoffUsersGroup> feedbackUsersGroups = new ArrayList<>();
    public List<SignoffUser> approvers = new ArrayList<>();
    public SignoffRecurrenceConfiguration recurrenceConfiguration = new SignoffRecurrenceConfiguration();

    public void accept(ISignoffConfigurationVisitor visitor) {
        feedbackUsersGroups.forEach(group -> group.accept(visitor));
        approvers.forEach(user -> user.accept(visitor));
        recurrenceConfiguration.accept(visitor);
        visitor.visit(this);
    }

    public Optional<SignoffUsersGroup> findFeedbackGroupById(@Nullable String groupId) {
        // Strings.CS.equals is case-sensitive and null-safe: a null groupId matches only a group
        // whose id is null, with duplicate ids the first in list order wins, and no match gives an
        // empty Optional.
        return feedbackUsersGroups.stream().filter(group -> Strings.CS.equals(group.id, groupId)).findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfiguration that = (SignoffConfiguration) o;
        return Objects.equals(id, that.id) &&
            Objects.equals(title, that.title) &&
            Objects.equals(description, that.description) &&
            Objects.equals(feedbackUsersGroups, that.feedbackUsersGroups) &&
            Objects.equals(approvers, that.approvers) &&
            Objects.equals(recurrenceConfiguration, that.recurrenceConfiguration) &&
            mandatory == that.mandatory;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, description, feedbackUsersGroups, approvers, recurrenceConfiguration, mandatory);
    }
}
