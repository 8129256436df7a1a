/*
 * Records one approver's decision with its user, comment and timestamps. build stamps creationDate
 * and leaves editionDate null; updateCommentAndStatus later replaces comment and status and stamps
 * editionDate, leaving user and creationDate untouched. Equality covers all five fields, so an
 * edited approval no longer equals its unedited copy.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.IArtifactSignoffsVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class SignoffApproval {

    public String user;
    public SignoffApprovalStatus status;
    public String creationDate;
    public @Nullable String editionDate;
    public @Nullable String comment;

    public enum SignoffApprovalStatus {APPROVED, REJECTED, ABANDONED}

    public void updateCommentAndStatus(String comment, SignoffApprovalStatus status) {
        // editionDate is restamped even when the comment and status passed in are the same as
        // before.
        this.editionDate = DateUtils.now();
        this.comment = comment;
        this.status = status;
    }

    public void accept(IArtifactSignoffsVisitor visitor) {
        // Nothing is nested here, so the visitor sees only this object.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffApproval that = (SignoffApproval) o;
        return Objects.equals(user, that.user) &&
            status == that.status &&
            Objects.equals(creationDate, that.creationDate) &&
            Objects.equals(editionDate, that.editionDate) &&
            Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, status, creationDate, editionDate, comment);
    }

    public static SignoffApproval build(String user, @Nullable String comment, SignoffApprovalStatus status) {
        SignoffApproval approval = new SignoffApproval();
        approval.creationDate = DateUtils.now();
        // An explicit null marks an approval that has not yet gone through updateCommentAndStatus.
        approval.editionDate = null;
        approval.user = user;
        approval.comment = comment;
        approval.status = status;
        return approval;
    }
}
