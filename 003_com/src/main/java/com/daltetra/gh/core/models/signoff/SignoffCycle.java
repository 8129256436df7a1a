/*
 * Tracks one signoff cycle: its configuration, its status with the time it was set, current
 * feedback and approval responses, and history lists. The nested enum maps a final approval
 * outcome to a cycle status and tells which actions each status permits. updateStatus sets status
 * and statusDate together.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.visitors.IArtifactSignoffsVisitor;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SignoffCycle {

    public SignoffConfiguration configuration;
    public SignoffCycleStatus status;
    public String statusDate;
    public List<SignoffFeedback> feedbackResponses = new ArrayList<>();
    public List<SignoffFeedback> feedbackResponsesHistory = new ArrayList<>();
    @UINullable
    public SignoffApproval approverResponse;
    public List<SignoffApproval> approverResponsesHistory = new ArrayList<>();


    public enum SignoffCycleStatus {
        NOT_STARTED,
        WAITING_FOR_FEEDBACK,
        WAITING_FOR_APPROVAL,
        APPROVED,
        REJECTED,
        ABANDONED;

        /**
         * Only APPROVED, REJECTED and ABANDONED map; any other approval status throws
         * IllegalStateException, and a null argument fails in the switch with a
         * NullPointerException.
         */
        public static SignoffCycleStatus from(SignoffApproval.SignoffApprovalStatus approvalStatus) {
            switch (approvalStatus) {
                case APPROVED:
                    return APPROVED;
                case REJECTED:
                    return REJECTED;
                case ABANDONED:
                    return ABANDONED;
                default:
                    throw new IllegalStateException(String.format("Unable to map the approval status '%s' to a signoff status", approvalStatus));
            }
        }

        /**
         * Running means feedback or approval is still awaited; NOT_STARTED and the three final
         * states are not running.
         */
        public boolean isRunning() {
            return Sets.newHashSet(
                    WAITING_FOR_FEEDBACK,
                    WAITING_FOR_APPROVAL
            ).contains(this);
        }

        public boolean acceptsFeedback() {
            return Sets.newHashSet(WAITING_FOR_FEEDBACK).contains(this);
        }

        /**
         * Approval is still accepted after the cycle is APPROVED or REJECTED, but not once it is
         * ABANDONED or before approval is awaited.
         */
        public boolean acceptsApproval() {
            return Sets.newHashSet(
                    WAITING_FOR_APPROVAL,
                    APPROVED,
                    REJECTED
            ).contains(this);
        }

        public boolean acceptsFeedbackDelegation() {
            return Sets.newHashSet(
                    NOT_STARTED,
                    WAITING_FOR_FEEDBACK
            ).contains(this);
        }

        /**
         * Approval can be delegated in every state before a decision, while feedback delegation
         * stops once the cycle reaches WAITING_FOR_APPROVAL.
         */
        public boolean acceptsApprovalDelegation() {
            return Sets.newHashSet(
                    NOT_STARTED,
                    WAITING_FOR_FEEDBACK,
                    WAITING_FOR_APPROVAL
            ).contains(this);
        }

    }

    public void accept(IArtifactSignoffsVisitor visitor) {
        configuration.accept(visitor);
        // Only the current feedback and approver responses are visited; both history lists are
        // skipped.
        feedbackResponses.forEach(response -> response.accept(visitor));
        if (approverResponse != null) {
            approverResponse.accept(visitor);

        }
        visitor.visit(this);
    }

    public void updateStatus(SignoffCycleStatus status) {
        // A null status throws before either field changes, so status and statusDate are never
        // left out of step.
        this.status = Objects.requireNonNull(status, "Status is required");
        this.statusDate = SignoffUtils.now();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffCycle that = (SignoffCycle) o;
        // equals and hashCode ignore both history lists, so cycles that differ only in history
        // compare equal.
        return Objects.equals(configuration, that.configuration) &&
                status == that.status &&
                Objects.equals(statusDate, that.statusDate) &&
                Objects.equals(feedbackResponses, that.feedbackResponses) &&
                Objects.equals(approverResponse, that.approverResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configuration, status, statusDate, feedbackResponses, approverResponse);
    }

}
