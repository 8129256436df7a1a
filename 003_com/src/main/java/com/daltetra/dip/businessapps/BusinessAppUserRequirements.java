package com.daltetra.dip.businessapps;

import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

public final class BusinessAppUserRequirements {
    private BusinessAppUserRequirements() {
    }

    /**
     * Check whether the given user profile complies with the given requirements.
     * The "capabilities" field describes a list of (alternative) sets of possible capabilities.
     * For the requirements to be satisfied, the user needs to have all the capabilities in one of the sets.
     *
     * If the requirements are null or if there are no capabilities, return true.
     * If the requirements are not null nor empty and the profile is null, return false.
     * Otherwise, check that there is at least one list C in the set L so that all elements of C are among the obtained capabilities of the profile (by calling isSatisfied)
     *
     * @return whether the requirements are satisfied by the profile
     */
    public static boolean areSatisfied(BusinessAppDescriptor.UserRequirements requirements, LimitsStatusComputer.LicensedProfile profile) {
        if (requirements == null || requirements.capabilities == null || requirements.capabilities.isEmpty()) {
            // No requirements defined
            return true;
        }
        if (profile == null) {
            // No profile defined while we had requirements
            return false;
        }
        // Example: with [["mayWriteProjectContent"], []], a profile passes only if
        // mayWriteProjectContent is true. The empty set never satisfies, nor does any set with an
        // unknown or null capability.
        return requirements.capabilities.stream()
                .anyMatch(capabilitySet ->
                        capabilitySet != null && !capabilitySet.isEmpty()
                                && capabilitySet.stream().allMatch(capability -> isSatisfied(capability, profile)));
    }

    /**
     * "mayWriteProjectContent" is the only recognised capability. Null and unrecognised names are
     * never satisfied.
     */
    private static boolean isSatisfied(String capability, LimitsStatusComputer.LicensedProfile profile) {
        if (capability == null) {
            return false;
        }
        return switch (capability) {
            case "mayWriteProjectContent" -> profile.mayWriteProjectContent;
            // Other not handled capabilities return false
            default -> false;
        };
    }
}
