package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts users against the user profiles declared by the license, and finds the profiles that are
 * over quota. A profile lacking seats borrows them from the profiles it demotes from, while those
 * have seats left.
 */
public class LimitsStatusComputer {

    /**
     * Thrown when an action would exceed, or needs a feature beyond, what the license allows.
     */
    public static class LicenseLimitException extends Exception {
        private static final long serialVersionUID = 1L;
        public LicenseLimitException(String message) {
            super(message);
        }
    }

    /**
     * One profile as declared by the license: what its users may do and how many users it may
     * hold.
     */
    public static class LicensedProfile {
        public LicensedProfile(String profile) {
            this.profile = profile;
        }
        public LicensedProfile() {
        }
        public String profile;
        /** List of profiles from which users can be demoted to make up this profile's need */
        public List<String> demotesFrom = new ArrayList<>();
        /** -1 means no limit */
        public int licensedLimit;

        public boolean mayAdmin;
        public boolean mayPython;
        public boolean mayJulia;
        public boolean mayScala;
        public boolean mayR;
        public boolean maySQL;
        public boolean mayVisualML;
        public boolean mayReadProjectContent;
        public boolean mayWriteProjectContent;
        public boolean mayWriteDashboards;
        public boolean mayWriteWiki;
        public boolean mayReadGovern;
        public boolean mayWriteGovern;
        public boolean mayWriteStory;

        // Not set by LicenseLimitsParser: they stay false unless a profile is built with them
        public boolean mayRegularCode;
        public boolean mayCodeStudios;
        public boolean mayWebapps;
        public boolean mayWritePlugins;
        public boolean mayGitInProjectLibraries;
        public boolean mayAdvancedVisualML;
        public boolean mayEDA;
        public boolean mayBasicLLMMesh;
        public boolean mayFullLLMMesh;
        public boolean mayLLMMeshPoweredRecipes;
        public boolean mayReviewAgent;
        public boolean mayDirectlyWriteProjectContentForAgentManagement;
        public boolean mayCreateManualBusinessKPIsForAgentManagement;

        /** Allows every code language */
        public void withAllCode() {
            setAllCode(true);
        }

        /** Forbids every code language */
        public void withoutAnyCode() {
            setAllCode(false);
        }

        private void setAllCode(boolean allowed) {
            mayPython = allowed;
            mayJulia = allowed;
            mayR = allowed;
            mayScala = allowed;
            maySQL = allowed;
        }
    }

    /**
     * After getLimitsStatus, countWithDemotedTo equals directCount plus demotedToOther.
     * limitWithDemoted and demotedFromOther rise together, by one per seat borrowed.
     */
    public static class UsedProfileLimit {
        public String profile;

        LicensedProfile licensed;

        /** Number of users who directly correspond to this profile */
        int directCount;

        /** Number of users counted for this profile but not actually having it, demoted to other profiles */
        int demotedToOther;
        /** Number of users directly having this profile plus those demoted to other profiles */
        int countWithDemotedTo;
        Set<String> demotedTo = new HashSet<>();
        int demotedFromOther;
        Set<String> demotedFrom = new HashSet<>();

        /** Users demoted from other profiles to make up this profile */
        int limitWithDemoted;

        /** Among directCount, users holding this profile through a valid trial token */
        int trialCount;

        /** Excess quota reached */
        public int overQuota;
    }

    public static class LicenseLimitsStatus {
        /**
         * Insertion order matters: getLimitsStatus resolves demotions profile by profile in this
         * order.
         */
        public Map<String, LicensedProfile> licensedProfiles = new LinkedHashMap<>();
        public Map<String, UsedProfileLimit> profileLimits = new LinkedHashMap<>();

        /**
         * Users whose profile is not declared are counted against this profile. It is null when
         * nothing was parsed.
         */
        public String fallbackProfile;
    }

    public Map<String, UsedProfileLimit> getLimitsStatus(Collection<LicensedProfile> licensedProfiles, String fallbackProfile,
                                                         List<String> userProfiles) throws LicenseLimitException {
        return getLimitsStatus(licensedProfiles, fallbackProfile, userProfiles, new ArrayList<>());
    }

    /**
     * @param userProfiles the profile of each user to count, null standing for DATA_SCIENTIST
     * @param trialProfiles the profile of each user who holds it through a valid trial token
     * @throws LicenseLimitException when a user's profile is not declared and the fallback profile
     *                               is not either
     */
    public Map<String, UsedProfileLimit> getLimitsStatus(Collection<LicensedProfile> licensedProfiles, String fallbackProfile,
                                                         List<String> userProfiles, List<String> trialProfiles) throws LicenseLimitException {
        Map<String, UsedProfileLimit> profileLimits = new LinkedHashMap<>();
        for (LicensedProfile lp : licensedProfiles) {
            UsedProfileLimit upl = new UsedProfileLimit();
            upl.licensed = lp;
            upl.profile = lp.profile;
            profileLimits.put(lp.profile, upl);
        }

        for (String userProfile : userProfiles) {
            UsedProfileLimit upl = getOrFallback(profileLimits, userProfile, fallbackProfile);
            upl.directCount++;
            upl.countWithDemotedTo++;
        }
        // Users on a trial take a seat like the others: a trial never lets the quota be exceeded
        for (String trialProfile : trialProfiles) {
            UsedProfileLimit upl = getOrFallback(profileLimits, trialProfile, fallbackProfile);
            upl.directCount++;
            upl.countWithDemotedTo++;
            upl.trialCount++;
        }

        // Profiles are visited in the order they were declared, so profiles declared earlier use
        // up donor headroom before later ones.
        for (LicensedProfile lp : licensedProfiles) {
            UsedProfileLimit upl = profileLimits.get(lp.profile);
            // Any negative limit is treated as unlimited here.
            if (lp.licensedLimit > -1 && upl.directCount > lp.licensedLimit) {
                logger.trace("Have too many " + lp.profile + " licensed=" + lp.licensedLimit + " counted=" + upl.directCount);
                // Each missing seat is filled from the first profile in demotesFrom whose counted
                // users, including those already lent out, are still below its own limit. Seats
                // left unfilled add to overQuota.
                for (int missing = 0; missing < upl.directCount - lp.licensedLimit; missing++) {
                    boolean couldDemote = false;
                    for (String demoteFrom : lp.demotesFrom) {
                        UsedProfileLimit demoteFromLimit = profileLimits.get(demoteFrom);
                        assert demoteFromLimit != null;
                        // A donor with a negative limit never lends a seat.
                        if (demoteFromLimit.countWithDemotedTo < demoteFromLimit.licensed.licensedLimit) {
                            logger.trace("Demoting a " + demoteFrom + " to make up a missing " + lp.profile);
                            demoteFromLimit.demotedTo.add(lp.profile);
                            demoteFromLimit.demotedToOther++;
                            demoteFromLimit.countWithDemotedTo++;

                            upl.limitWithDemoted++;
                            upl.demotedFromOther++;
                            upl.demotedFrom.add(demoteFrom);
                            couldDemote = true;
                            break;
                        }
                    }
                    if (!couldDemote) {
                        upl.overQuota++;
                    }
                }
            }
        }
        return profileLimits;
    }

    /**
     * The highest of the given profiles, ranked by the order in which the license declares them
     * (the most capable first). When none is declared, the first one given.
     */
    public String getHighestProfile(Collection<LicensedProfile> licensedProfiles, List<String> profiles) {
        for (LicensedProfile lp : licensedProfiles) {
            if (profiles.contains(lp.profile)) {
                return lp.profile;
            }
        }
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    private static UsedProfileLimit getOrFallback(Map<String, UsedProfileLimit> profileLimits, String userProfile,
                                                  String fallbackProfile) throws LicenseLimitException {
        // Users without a profile count as DATA_SCIENTIST. Where that profile is not declared,
        // they land on the fallback.
        String up = userProfile == null ? "DATA_SCIENTIST" : userProfile;
        UsedProfileLimit upl = profileLimits.get(up);
        if (upl == null) {
            // profile not defined (removed?) will be counted against fallback
            upl = fallbackProfile == null ? null : profileLimits.get(fallbackProfile);
            if (upl == null) {
                throw new LicenseLimitException("Unknown profile " + fallbackProfile);
            }
        }
        return upl;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.licensing.limits");
}
