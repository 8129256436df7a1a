package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.audit.AuditTrailService;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Helper to emit a consistent "session revocation" audit trail entry.
 *
 * Message layout:
 * - Type: "session-revoked"
 * - Field "reason": the reason of revocation (enum name of {@link SessionRevokedException.Reason})
 * - Field "targetUser": the login of the user whose session is being revoked (may be empty string)
 */
public final class SessionRevocationAuditHelper {
    /**
     * Audit message type. Readers of the trail match entries on this exact string.
     */
    public static final String MSG_TYPE = "session-revoked";

    /**
     * Emit a session-revocation audit entry with the given reason and target user.
     * A null target user is written as an empty string. Nothing is emitted without an audit trail service.
     *
     * Note: This method does not include the ID of a possible actor.
     */
    public static void emit(AuditTrailService auditTrailService, SessionRevokedException.@NonNull Reason reason, String targetUser) {
        // No audit service means no entry, and no error is raised.
        if (auditTrailService == null) {
            return;
        }

        // The reason is written as its enum name. A null target is written as "" so the field is
        // always present.
        auditTrailService.generic(MSG_TYPE)
                .with("reason", reason.name())
                .with("targetUser", StringUtils.defaultString(targetUser))
                .emit();
    }
}
