/*
 * Records one feedback response from a user within a group, with a status of approved or a minor
 * or major issue. build gets an id from SignoffUtils.generateFeedbackId, passing it the usedUUIDs
 * set, and stamps creationDate; updateCommentAndStatus later replaces comment and status and
 * stamps editionDate. equals and hashCode cover every field, id included.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.IArtifactSignoffsVisitor;

import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class SignoffFeedback {

    public String id;
    public String groupId;
    public String user;
    public SignoffFeedbackStatus status;
    public String creationDate;
    public @Nullable String editionDate;
    public @Nullable String comment;

    public enum SignoffFeedbackStatus {APPROVED, MINOR_ISSUE, MAJOR_ISSUE}

    public void updateCommentAndStatus(String comment, SignoffFeedbackStatus status) {
        // As with approvals, editionDate changes on every call, even when the comment and status
        // are the same as before.
        this.editionDate = DateUtils.now();
        this.comment = comment;
        this.status = status;
    }

    public void accept(IArtifactSignoffsVisitor visitor) {
        visitor.visit(this);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffFeedback that = (SignoffFeedback) o;
        return Objects.equals(id, that.id) &&
            Objects.equals(groupId, that.groupId) &&
            Objects.equals(user, that.user) &&
            status == that.status &&
            Objects.equals(creationDate, that.creationDate) &&
            Objects.equals(editionDate, that.editionDate) &&
            Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, groupId, user, status, creationDate, editionDate, comment);
    }

    public static SignoffFeedback build(Set<String> usedUUIDs, String groupId, String user, @Nullable String comment, SignoffFeedbackStatus status) {
        SignoffFeedback feedback = new SignoffFeedback();
        // The id comes from SignoffUtils.generateFeedbackId given the usedUUIDs set; this method
        // does not itself add the new id to that set.
        feedback.id = SignoffUtils.generateFeedbackId(usedUUIDs);
        feedback.creationDate = DateUtils.now();
        // Stays null until the first call to updateCommentAndStatus.
        feedback.editionDate = null;
        feedback.groupId = groupId;
        feedback.user = user;
        feedback.comment = comment;
        feedback.status = status;
        return feedback;
    }
}
