/*
 * Records the outcome of one reporter attempt for an alert occurrence: which reporter and channel,
 * whether it created or sent, its status and error, and per-channel details. The canonical
 * constructor null-checks the enums and details, rechecks the details, and rejects results whose
 * reporter type does not fit the operation or carries the other channel's details. Two shorter
 * constructors derive operation, status and details from a type and a success flag, and
 * incidentNumber() and incidentSysId() read back the ServiceNow part.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record AlertReporterResult(
    String id,
    String occurrenceId,
    Instant timestamp,
    String reporterId,
    @Nullable String channelId,
    AlertConfiguration.Reporter.Type type,
    Operation operation,
    Status status,
    @Nullable String error,
    Details details)
{
    public enum Operation
    {
        CREATE,
        SEND
    }

    public enum Status
    {
        SUCCEEDED,
        SUCCEEDED_WITH_WARNINGS,
        FAILED,
        SKIPPED
    }

    /**
     * Holds versioned channel details in final fields, validated once at construction, next to
     * public mutable fields that callers fill in afterwards. equals and hashCode cover all of
     * them, so changing a public field changes the hash of an instance already stored in a
     * hash-based collection.
     */
    public static final class Details
    {
        private final int version;
        private final @Nullable ServiceNowDetails serviceNow;
        private final @Nullable MailDetails mail;

        public @Nullable String reporterName;
        public AlertLifecycleActor.@Nullable Type actorType;
        public @Nullable String actorId;
        public @Nullable String notificationId;
        /**
         * Counts one alert per result until a caller sets another value.
         */
        public int alertCount = 1;
        public MiraOwnerMailService.@Nullable Reason ownerRecipientReason;
        public boolean fallbackRecipientUsed;

        public Details(
            int version,
            @Nullable ServiceNowDetails serviceNow,
            @Nullable MailDetails mail)
        {
            this.version = version;
            this.serviceNow = serviceNow;
            this.mail = mail;
            validate();
        }

        private void validate()
        {
            // Only version 1 is accepted; Details.empty() and both convenience constructors build
            // that version.
            if (version != 1) {
                throw new IllegalArgumentException(
                    "Unsupported reporter details version: " + version
                );
            }
            // MailDetails is checked only when present; ServiceNowDetails has no validation and
            // allows both values to be null.
            if (mail != null) {
                mail.validate();
            }
        }

        public int version()
        {
            return version;
        }

        public @Nullable ServiceNowDetails serviceNow()
        {
            return serviceNow;
        }

        public @Nullable MailDetails mail()
        {
            return mail;
        }

        public static Details empty()
        {
            return new Details(
                1,
                null,
                null
            );
        }

        @Override
        public boolean equals(Object object)
        {
            return object instanceof Details other
                && version == other.version
                && Objects.equals(serviceNow, other.serviceNow)
                && Objects.equals(mail, other.mail)
                && Objects.equals(reporterName, other.reporterName)
                && actorType == other.actorType
                && Objects.equals(actorId, other.actorId)
                && Objects.equals(notificationId, other.notificationId)
                && alertCount == other.alertCount
                && ownerRecipientReason == other.ownerRecipientReason
                && fallbackRecipientUsed == other.fallbackRecipientUsed;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(
                version,
                serviceNow,
                mail,
                reporterName,
                actorType,
                actorId,
                notificationId,
                alertCount,
                ownerRecipientReason,
                fallbackRecipientUsed
            );
        }
    }

    /**
     * Holds the incident number and sysId, either of which may be null; equality compares both.
     */
    public static final class ServiceNowDetails
    {
        private final @Nullable String number;
        private final @Nullable String sysId;

        public ServiceNowDetails(@Nullable String number, @Nullable String sysId)
        {
            this.number = number;
            this.sysId = sysId;
        }

        public @Nullable String number()
        {
            return number;
        }

        public @Nullable String sysId()
        {
            return sysId;
        }

        @Override
        public boolean equals(Object object)
        {
            return object instanceof ServiceNowDetails other
                && Objects.equals(number, other.number)
                && Objects.equals(sysId, other.sysId);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(number, sysId);
        }
    }

    public static final class MailDetails
    {
        private final Boolean warnings;
        private final Boolean recipientsFiltered;

        /**
         * The flags arrive as primitives and are stored boxed; the accessors unbox them again.
         */
        public MailDetails(boolean warnings, boolean recipientsFiltered)
        {
            this.warnings = warnings;
            this.recipientsFiltered = recipientsFiltered;
        }

        private void validate()
        {
            Objects.requireNonNull(warnings, "Mail warning flag is required");
            Objects.requireNonNull(
                recipientsFiltered,
                "Mail recipient filtering flag is required"
            );
        }

        public boolean warnings()
        {
            return warnings;
        }

        public boolean recipientsFiltered()
        {
            return recipientsFiltered;
        }

        @Override
        public boolean equals(Object object)
        {
            return object instanceof MailDetails other
                && Objects.equals(warnings, other.warnings)
                && Objects.equals(
                    recipientsFiltered,
                    other.recipientsFiltered
                );
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(
                warnings,
                recipientsFiltered
            );
        }
    }

    /**
     * Beyond the null checks, the pairing rule is: MAIL must SEND without ServiceNow details,
     * SERVICENOW must CREATE without mail details, and WEBHOOK must SEND with neither. For example
     * MAIL with CREATE, or SERVICENOW carrying MailDetails, throws IllegalArgumentException.
     */
    public AlertReporterResult
    {
        Objects.requireNonNull(type);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(status);
        Objects.requireNonNull(details);
        // Revalidates the details, so the version and mail flags are checked at this boundary as
        // well.
        details.validate();

        // Only the known reporter types are constrained; other types pass through
        if ((type == AlertConfiguration.Reporter.Type.MAIL
                && (operation != Operation.SEND
                    || details.serviceNow() != null))
            || (type == AlertConfiguration.Reporter.Type.SERVICENOW
                && (operation != Operation.CREATE
                    || details.mail() != null))
            || (type == AlertConfiguration.Reporter.Type.WEBHOOK
                && (operation != Operation.SEND
                    || details.mail() != null
                    || details.serviceNow() != null))) {
            throw new IllegalArgumentException(
                "Reporter type and operation details do not match"
            );
        }
    }

    /**
     * Derives the remaining components: SERVICENOW yields CREATE and ServiceNow details built from
     * the two incident values, any other type yields SEND and drops those values. For example a
     * MAIL call with succeeded false gives SEND, FAILED and details with neither channel part,
     * which passes the pairing check.
     */
    public AlertReporterResult(
        String id,
        String occurrenceId,
        Instant timestamp,
        String reporterId,
        String channelId,
        @Nullable String incidentNumber,
        @Nullable String incidentSysId,
        @Nullable String error,
        AlertConfiguration.Reporter.Type type,
        boolean succeeded)
    {
        this(
            id,
            occurrenceId,
            timestamp,
            reporterId,
            channelId,
            type,
            type == AlertConfiguration.Reporter.Type.SERVICENOW
                ? Operation.CREATE
                : Operation.SEND,
            succeeded ? Status.SUCCEEDED : Status.FAILED,
            error,
            new Details(
                1,
                type == AlertConfiguration.Reporter.Type.SERVICENOW
                    ? new ServiceNowDetails(incidentNumber, incidentSysId)
                    : null,
                null
            )
        );
    }

    /**
     * ServiceNow shortcut where success means a sysId came back: with incidentNumber set but
     * incidentSysId null the result is FAILED, yet the number is still kept in the details.
     */
    public AlertReporterResult(
        String id,
        String occurrenceId,
        Instant timestamp,
        String reporterId,
        String channelId,
        @Nullable String incidentNumber,
        @Nullable String incidentSysId,
        @Nullable String error)
    {
        this(
            id,
            occurrenceId,
            timestamp,
            reporterId,
            channelId,
            incidentNumber,
            incidentSysId,
            error,
            AlertConfiguration.Reporter.Type.SERVICENOW,
            incidentSysId != null
        );
    }

    /**
     * SUCCEEDED_WITH_WARNINGS also counts as success; FAILED and SKIPPED do not.
     */
    public boolean succeeded()
    {
        return status == Status.SUCCEEDED || status == Status.SUCCEEDED_WITH_WARNINGS;
    }

    /**
     * Null for every MAIL or WEBHOOK result, since the canonical constructor forbids ServiceNow
     * details for those types.
     */
    public @Nullable String incidentNumber()
    {
        return details.serviceNow() == null
            ? null
            : details.serviceNow().number();
    }

    /**
     * Read the same way; for the eight-argument constructor it is non-null exactly when the result
     * succeeded.
     */
    public @Nullable String incidentSysId()
    {
        return details.serviceNow() == null
            ? null
            : details.serviceNow().sysId();
    }
}
