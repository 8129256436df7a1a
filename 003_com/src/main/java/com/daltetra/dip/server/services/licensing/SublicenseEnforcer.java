package com.daltetra.dip.server.services.licensing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Narrows the user profiles of a license to those of a sublicense, that is a share of the license
 * given to one instance. The sublicense holds, like the license properties, one
 * "users.profiles.PROFILE.max" entry per profile whose limit it sets. A sublicense can only lower a
 * limit, never raise it nor lift it.
 */
public class SublicenseEnforcer {
    private final JsonObject sublicense;

    /**
     * @param sublicense null when the license is not shared, in which case nothing is restricted
     */
    public SublicenseEnforcer(JsonObject sublicense) {
        this.sublicense = sublicense;
    }

    public void restrict(LimitsStatusComputer.LicenseLimitsStatus status) {
        if (sublicense == null) {
            return;
        }
        for (LimitsStatusComputer.LicensedProfile lp : status.licensedProfiles.values()) {
            JsonElement max = sublicense.get("users.profiles." + lp.profile + ".max");
            if (max == null || max.isJsonNull()) {
                continue;
            }
            int sublicensedLimit = max.getAsInt();
            if (sublicensedLimit < 0) {
                // Would mean no limit, which a sublicense cannot grant
                continue;
            }
            // -1 in the license means no limit, so any limit of the sublicense is lower
            if (lp.licensedLimit < 0 || sublicensedLimit < lp.licensedLimit) {
                lp.licensedLimit = sublicensedLimit;
            }
        }
    }
}
