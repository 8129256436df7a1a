/*
 * Describes whether a tool needs user permission and, in ASK mode, the group, message, tooltip and
 * decision choices used to ask for it.
 */
package com.daltetra.dip.server.cobuild;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public record CobuildToolPermissionDefinition(
        String group,
        CobuildToolPermissionDefaultMode toolMode,
        @Nullable String message,
        @Nullable String messageTranslationKey,
        @Nullable String tooltip,
        @Nullable String tooltipTranslationKey,
        List<CobuildToolPermissionService.DecisionChoice> allowedChoices) {

    /**
     * ALLOW allows all other fields to be left blank.
     */
    public static final CobuildToolPermissionDefinition ALLOW = new CobuildToolPermissionDefinition(null, CobuildToolPermissionDefaultMode.ALLOW, null, null, null, null, List.of());

    /**
     * Validation applies only to ASK, which needs a non-blank group and message and an
     * allowedChoices list containing DENY. ALLOW definitions, like the ALLOW constant with null
     * text fields and an empty list, pass unchecked. For example, an ASK definition with group and
     * message set but no DENY among its choices throws IllegalArgumentException.
     */
    public CobuildToolPermissionDefinition {
        if (toolMode == CobuildToolPermissionDefaultMode.ASK && StringUtils.isBlank(group)) {
            throw new IllegalArgumentException("ASK permission definitions must declare a non-blank permission group.");
        }
        if (toolMode == CobuildToolPermissionDefaultMode.ASK && StringUtils.isBlank(message)) {
            throw new IllegalArgumentException("ASK permission definitions must declare a non-blank permission message.");
        }
        if (toolMode == CobuildToolPermissionDefaultMode.ASK && !allowedChoices.contains(CobuildToolPermissionService.DecisionChoice.DENY)) {
            throw new IllegalArgumentException("ASK permission definitions must allow denying the permission request.");
        }
    }

}
