/*
 * Holds one sign-off's state: its status and status date, who requested feedback and approval and
 * when, the feedback and approver responses, and its cycles. The nested enum maps approval
 * outcomes to statuses and tells which actions each status permits. updateStatus stamps statusDate
 * only on a real change and keeps the prior status when moving to ABANDONED. accept visits every
 * cycle before the sign-off itself. equals and hashCode cover most fields but leave out stepId and
 * cycles.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.IArtifactSignoffsVisitor;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class Signoff {

    public SignoffId signoffId;
    public String stepId;
    public List<SignoffCycle> cycles = new ArrayList<>();
    public int cycleIndex;
    public SignoffConfiguration configuration;
    public SignoffStatus status;
    /**
     * Set by updateStatus to the status held just before ABANDONED, and cleared to null by any
     * other status change.
     */
    public @Nullable SignoffStatus statusBeforeAbandoned;
    public String statusDate;
    public @Nullable String feedbackRequesterIdentifier;
    public @Nullable String feedbackRequestDate;
    public @Nullable String approvalRequesterIdentifier;
    public @Nullable String approvalRequestDate;
    public List<SignoffFeedback> feedbackResponses = new ArrayList<>();
    public @Nullable SignoffApproval approverResponse;

    public enum SignoffStatus {NOT_STARTED, WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL, APPROVED, REJECTED, ABANDONED;

        /**
         * Each approval outcome maps to the status of the same name; the default branch is reached
         * only by a constant not listed here, and a null argument fails with NullPointerException
         * at the switch.
         */
        public static SignoffStatus from(SignoffApproval.SignoffApprovalStatus approvalStatus) {
            final SignoffStatus status;
            switch (approvalStatus) {
                case APPROVED ->
                    status = APPROVED;
                case REJECTED ->
                    status = REJECTED;
                case ABANDONED ->
                    status = ABANDONED;
                default ->
                    throw new IncompatibleClassChangeError();
            }
            return status;
        }

        public boolean isRunning() {
            // These checks build a new set on each call; running means waiting on feedback or on
            // approval.
            return Sets.newHashSet(WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL).contains(this);
        }

        public boolean acceptsFeedback() {
            return Sets.newHashSet(WAITING_FOR_FEEDBACK).contains(this);
        }

        public boolean acceptsApproval() {
            return Sets.newHashSet(WAITING_FOR_APPROVAL).contains(this);
        }

        public boolean acceptsApprovalEdition() {
            // An existing approval can be edited only once the sign-off is APPROVED, REJECTED or
            // ABANDONED.
            return Sets.newHashSet(APPROVED, REJECTED, ABANDONED).contains(this);
        }

        public boolean acceptsFeedbackDelegation() {
            return Sets.newHashSet(NOT_STARTED, WAITING_FOR_FEEDBACK).contains(this);
        }

        public boolean acceptsApprovalDelegation() {
            // Approval delegation stays open through WAITING_FOR_APPROVAL, one status longer than
            // feedback delegation.
            return Sets.newHashSet(NOT_STARTED, WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL).contains(this);
        }
    }

    public void accept(IArtifactSignoffsVisitor visitor) {
        cycles.forEach(cycle -> cycle.accept(visitor));
        visitor.visit(this);
    }

    /**
     * The current cycle, the last one started; null when the sign-off has no cycle yet.
     */
    public @Nullable SignoffCycle findLastCycle() {
        // Example: with three cycles this returns the one at index 2.
        return cycles.isEmpty() ? null : cycles.get(cycles.size() - 1);
    }

    public SignoffId getSignoffId() {
        return signoffId;
    }

    public void updateStatus(SignoffStatus status) {
        Objects.requireNonNull(status, "Status is required");
        // Setting the current status again changes nothing, so going from ABANDONED to ABANDONED
        // keeps the saved prior status rather than overwriting it.
        if (status != this.status) {
            if (SignoffStatus.ABANDONED.equals(status)) {
                // Example: moving from WAITING_FOR_APPROVAL to ABANDONED stores
                // WAITING_FOR_APPROVAL here.
                this.statusBeforeAbandoned = this.status;
            } else {
                this.statusBeforeAbandoned = null;
            }
            this.status = status;
            this.statusDate = DateUtils.now();
        }
    }

    public boolean isBlocking() {
        // Needs configuration to be non-null. Example: a mandatory sign-off in REJECTED or
        // ABANDONED blocks; a non-mandatory one never does.
        return configuration.mandatory && (status != SignoffStatus.APPROVED);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Signoff signoff = (Signoff) o;
        return cycleIndex == signoff.cycleIndex
            && Objects.equals(signoffId, signoff.signoffId)
            && Objects.equals(configuration, signoff.configuration)
            && status == signoff.status
            && statusBeforeAbandoned == signoff.statusBeforeAbandoned
            && Objects.equals(statusDate, signoff.statusDate)
            && Objects.equals(feedbackResponses, signoff.feedbackResponses)
            && Objects.equals(approverResponse, signoff.approverResponse)
            && Objects.equals(feedbackRequesterIdentifier, signoff.feedbackRequesterIdentifier)
            && Objects.equals(feedbackRequestDate, signoff.feedbackRequestDate)
            && Objects.equals(approvalRequesterIdentifier, signoff.approvalRequesterIdentifier)
            && Objects.equals(approvalRequestDate, signoff.approvalRequestDate);
    }

    @Override
    public int hashCode() {
        // Keep these fields in step with equals, which compares the same set.
        return Objects.hash(signoffId, cycleIndex, configuration, status, statusBeforeAbandoned, statusDate, feedbackResponses, approverResponse, feedbackRequesterIdentifier, feedbackRequestDate, approvalRequesterIdentifier, approvalRequestDate);
    }
}
