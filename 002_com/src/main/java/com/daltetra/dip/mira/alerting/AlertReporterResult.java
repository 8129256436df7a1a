/*
 * Records the outcome of one reporter attempt for an alert occurrence and rejects any combination
 * where reporter type, operation and detail blocks disagree. The compact constructor checks the
 * required parts, then has Details check its version and mail block, so every result built has
 * passed both checks. Two convenience constructors map a success flag and optional incident
 * identifiers onto the operation, status and details fields. The accessors at the end read those
 * incident identifiers back out of the ServiceNow block.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record AlertReporterResult(String id, String occurrenceId, Instant timestamp, String reporterId,
                                  @Nullable String channelId, AlertConfiguration.Reporter.Type type, Operation operation,
                                  Status status, @Nullable String error, Details details) {
    /**
     * The action a reporter performed; the compact constructor ties SERVICENOW to CREATE and ties
     * MAIL and WEBHOOK to SEND.
     */
    public enum Operation {
        CREATE,
        SEND
    }

    /**
     * Both SUCCEEDED and SUCCEEDED_WITH_WARNINGS count as success in succeeded().
     */
    public enum Status {
        SUCCEEDED,
        SUCCEEDED_WITH_WARNINGS,
        FAILED,
        SKIPPED
    }

    /**
     * Versioned payload for each reporter type: the version and the ServiceNow and mail blocks are
     * fixed at construction, while the public fields can still be set afterwards.
     */
    public static final class Details {
        private final int version;
        private final @Nullable ServiceNowDetails serviceNow;
        private final @Nullable MailDetails mail;
        public @Nullable String reporterName;
        public AlertLifecycleActor.@Nullable Type actorType;
        public @Nullable String actorId;
        public @Nullable String notificationId;
        /**
         * Starts at 1 unless a caller sets another count.
         */
        public int alertCount = 1;
        public MiraOwnerMailService.@Nullable Reason ownerRecipientReason;
        public boolean fallbackRecipientUsed;

        /**
         * Validates at once, so no Details with a version other than 1 can be created.
         */
        public Details(int version, @Nullable ServiceNowDetails serviceNow, @Nullable MailDetails mail) {
            this.version = version;
            this.serviceNow = serviceNow;
            this.mail = mail;
            validate();
        }

        /**
         * Only version 1 is accepted; the record's compact constructor calls this again for every
         * result, which also rechecks the mail block.
         */
        private void validate() {
            if (version != 1) {
                throw new IllegalArgumentException("Unsupported reporter details version: " + version);
            }
            if (mail != null) mail.validate();
        }

        public int version() {
            return version;
        }

        public @Nullable ServiceNowDetails serviceNow() {
            return serviceNow;
        }

        public @Nullable MailDetails mail() {
            return mail;
        }

        /**
         * Empty details meet the block rules of every reporter type, so only the operation still
         * has to match the type.
         */
        public static Details empty() {
            return new Details(1, null, null);
        }

        /**
         * Equality and hashCode include the mutable public fields, so setting any of them changes
         * the hash of an existing instance.
         */
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Details details)) return false;
            return version == details.version
                    && Objects.equals(serviceNow, details.serviceNow)
                    && Objects.equals(mail, details.mail)
                    && Objects.equals(reporterName, details.reporterName)
                    && actorType == details.actorType
                    && Objects.equals(actorId, details.actorId)
                    && Objects.equals(notificationId, details.notificationId)
                    && alertCount == details.alertCount
                    && ownerRecipientReason == details.ownerRecipientReason
                    && fallbackRecipientUsed == details.fallbackRecipientUsed;
        }

        @Override
        public int hashCode() {
            return Objects.hash(version, serviceNow, mail, reporterName, actorType, actorId, notificationId, alertCount,
                    ownerRecipientReason, fallbackRecipientUsed);
        }
    }

    public static final class ServiceNowDetails {
        private final @Nullable String number;
        private final @Nullable String sysId;

        public ServiceNowDetails(@Nullable String number, @Nullable String sysId) {
            this.number = number;
            this.sysId = sysId;
        }

        public @Nullable String number() {
            return number;
        }

        public @Nullable String sysId() {
            return sysId;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof ServiceNowDetails details
                    && Objects.equals(number, details.number)
                    && Objects.equals(sysId, details.sysId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(number, sysId);
        }
    }

    /**
     * Both flags are boxed from the primitive constructor arguments; Details.validate calls
     * validate on this block whenever one is present.
     */
    public static final class MailDetails {
        private final Boolean warnings;
        private final Boolean recipientsFiltered;

        public MailDetails(boolean warnings, boolean recipientsFiltered) {
            this.warnings = warnings;
            this.recipientsFiltered = recipientsFiltered;
        }

        private void validate() {
            Objects.requireNonNull(warnings, "Mail warning flag is required");
            Objects.requireNonNull(recipientsFiltered, "Mail recipient filtering flag is required");
        }

        public boolean warnings() {
            return warnings;
        }

        public boolean recipientsFiltered() {
            return recipientsFiltered;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof MailDetails details
                    && Objects.equals(warnings, details.warnings)
                    && Objects.equals(recipientsFiltered, details.recipientsFiltered);
        }

        @Override
        public int hashCode() {
            return Objects.hash(warnings, recipientsFiltered);
        }
    }

    /**
     * Checks the required fields first, then the details block, then type consistency. For
     * example, SERVICENOW with operation SEND, or MAIL carrying a ServiceNow block, throws
     * IllegalArgumentException, and WEBHOOK must carry neither block. Types other than these three
     * are not restricted here.
     */
    public AlertReporterResult {
        Objects.requireNonNull(type);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(status);
        Objects.requireNonNull(details);
        details.validate();
        if ((type == AlertConfiguration.Reporter.Type.MAIL
                && (operation != Operation.SEND || details.serviceNow() != null))
                || (type == AlertConfiguration.Reporter.Type.SERVICENOW
                && (operation != Operation.CREATE || details.mail() != null))
                || (type == AlertConfiguration.Reporter.Type.WEBHOOK
                && (operation != Operation.SEND || details.mail() != null || details.serviceNow() != null))) {
            throw new IllegalArgumentException("Reporter type and operation details do not match");
        }
    }

    /**
     * Derives the operation from the type and the status from the flag, and keeps the incident
     * identifiers only for SERVICENOW. Example: MAIL with succeeded false gives SEND, FAILED and
     * empty version-1 details, and any incident number passed is dropped.
     */
    public AlertReporterResult(String id, String occurrenceId, Instant timestamp,
                               String reporterId, String channelId,
                               @Nullable String incidentNumber, @Nullable String incidentSysId,
                               @Nullable String error, AlertConfiguration.Reporter.Type type,
                               boolean succeeded) {
        this(id, occurrenceId, timestamp, reporterId, channelId, type,
                type == AlertConfiguration.Reporter.Type.SERVICENOW ? Operation.CREATE : Operation.SEND,
                succeeded ? Status.SUCCEEDED : Status.FAILED, error,
                new Details(1, type == AlertConfiguration.Reporter.Type.SERVICENOW
                        ? new ServiceNowDetails(incidentNumber, incidentSysId) : null, null));
    }

    public AlertReporterResult(String id, String occurrenceId, Instant timestamp,
                               String reporterId, String channelId,
                               @Nullable String incidentNumber, @Nullable String incidentSysId,
                               @Nullable String error) {
        // Treats the attempt as a ServiceNow creation that succeeded exactly when a sys id is
        // present, so a null incidentSysId gives FAILED.
        this(id, occurrenceId, timestamp, reporterId, channelId, incidentNumber, incidentSysId, error,
                AlertConfiguration.Reporter.Type.SERVICENOW, incidentSysId != null);
    }

    public boolean succeeded() {
        return status == Status.SUCCEEDED || status == Status.SUCCEEDED_WITH_WARNINGS;
    }

    /**
     * Null when there is no ServiceNow block, which holds for every mail or webhook result.
     */
    public @Nullable String incidentNumber() {
        return details.serviceNow() == null ? null : details.serviceNow().number();
    }

    public @Nullable String incidentSysId() {
        return details.serviceNow() == null ? null : details.serviceNow().sysId();
    }
}
