/*
 * Turns a license's key/value properties into per-profile user limits and permission flags, and
 * fills a LicenseLimitsStatus with them. parseLicensedProfiles picks one layout from the
 * standardOffer and licenseLimitsVersion properties and from the community and trial flags of the
 * LicensingStatus. For each seat type it builds a LicensedProfile with permission flags, a
 * licensedLimit and a demotesFrom list, stores it in the result's licensedProfiles map under its
 * profile name, and sets the fallback profile name. It also writes trialsExplicitlyEnabled back
 * onto the LicensingStatus it reads. addNoneProfile separately adds a profile named NONE that has
 * no rights.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static helpers. Both methods change the objects passed in and return nothing, so
 * callers read the results from the LicenseLimitsStatus they supplied.
 */
public class LicenseLimitsParser {

    /**
     * Exactly one branch runs, tried in this order: community, CE enterprise trial or "lite"
     * version; legacy, when neither version nor standard offer is set; version "3"; version
     * "SAER"; "2018-1" or any non-null standard offer; version "4". Because of this order, a
     * license with both a standard offer and version "4" is read with the 2018-1 layout, while "3"
     * and "SAER" win over a standard offer. If nothing matches, a warning is logged and ret is not
     * touched.
     */
    public static void parseLicensedProfiles(LicensingStatus ls, LimitsStatusComputer.LicenseLimitsStatus ret) {
        // Every limit and flag below is read through this wrapper over the license's raw
        // properties. In the fixed layouts, a missing int limit reads as -1, except the lite
        // designer count, which defaults to 3.
        Params params = new Params(ls.licenseContent.properties);
        String standardOffer = params.getParam("standardOffer", null); // DSS edition in which this license is based on
        String licenseLimitsVersion = params.getParam("licenseLimitsVersion", null); // format of our license
        // This is set on the input status before any branching, so it is written even when no
        // layout matches.
        ls.trialsExplicitlyEnabled = params.getBoolParam("trialsEnabled", false);

        if (ls.community || ls.ceEntrepriseTrial || "lite".equals(licenseLimitsVersion)) {
            // Only designers, 3 by default
            int licensedDesigners = params.getIntParam("maxDesigners", 3);
            // This is the only profile built in this branch. It gets every permission flag and is
            // also named as the fallback.
            LicensedProfile ds = new LicensedProfile("DESIGNER");
            ds.mayAdmin = true;
            ds.withAllCode();
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.mayWriteWiki = true;
            ds.mayReadGovern = true;
            ds.mayWriteGovern = true;
            ds.mayWriteStory = true;
            ds.licensedLimit = licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);
            ret.fallbackProfile = "DESIGNER";
        } else if (licenseLimitsVersion == null && standardOffer == null) {
            // Legacy license: limits derived from total users and analysts
            int licenseMaxTotal = params.getIntParam("maxTotalUsers", -1);
            int licenseMaxAnalysts = params.getIntParam("maxAnalysts", -1);
            int maxDS = -1, maxAnalysts = -1, maxReaders = -1;
            // Both legacy totals must be present; otherwise all three limits stay -1. For example,
            // maxTotalUsers 10 and maxAnalysts 4 give 4 data scientists, 6 readers and 0 analysts,
            // so legacy analyst seats are counted as data-scientist seats.
            if (licenseMaxTotal >= 0 && licenseMaxAnalysts >= 0) {
                maxDS = licenseMaxAnalysts;
                maxReaders = licenseMaxTotal - licenseMaxAnalysts;
                maxAnalysts = 0;
            }
            // Data scientists hold every flag, with all code languages turned on through
            // withAllCode.
            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST");
            ds.mayAdmin = true;
            ds.withAllCode();
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.mayWriteWiki = true;
            ds.mayReadGovern = true;
            ds.mayWriteGovern = true;
            ds.mayWriteStory = true;
            ds.licensedLimit = maxDS;
            ret.licensedProfiles.put(ds.profile, ds);

            // Analysts keep admin and write rights but have no visual ML and no code except SQL,
            // which is set explicitly after withoutAnyCode.
            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST");
            analyst.mayAdmin = true;
            analyst.withoutAnyCode();
            analyst.maySQL = true;
            analyst.mayVisualML = false;
            analyst.mayWriteDashboards = true;
            analyst.mayReadProjectContent = true;
            analyst.mayWriteProjectContent = true;
            analyst.mayWriteWiki = true;
            analyst.mayReadGovern = true;
            analyst.mayWriteGovern = true;
            analyst.mayWriteStory = true;
            analyst.licensedLimit = maxAnalysts;
            // demotesFrom names the profiles whose rights are broader than this one's; here that
            // is only DATA_SCIENTIST.
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            // Readers may only read project content; every other flag is false. They list both
            // broader profiles in demotesFrom.
            LicensedProfile reader = new LicensedProfile("READER");
            reader.mayAdmin = false;
            reader.withoutAnyCode();
            reader.mayVisualML = false;
            reader.mayWriteDashboards = false;
            reader.mayReadProjectContent = true;
            reader.mayWriteProjectContent = false;
            reader.mayWriteWiki = false;
            reader.mayReadGovern = false;
            reader.mayWriteGovern = false;
            reader.mayWriteStory = false;
            reader.licensedLimit = maxReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(reader.profile, reader);

            // READER is the fallback in the legacy, "3" and "SAER" layouts.
            ret.fallbackProfile = "READER";
        } else if ("3".equals(licenseLimitsVersion)) {
            int licensedReaders = params.getIntParam("maxReaders", -1);
            int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
            int licensedScientists = params.getIntParam("maxDataScientists", -1);

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST");
            ds.mayAdmin = true;
            ds.withAllCode();
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.mayWriteWiki = true;
            ds.mayReadGovern = true;
            ds.mayWriteGovern = true;
            ds.mayWriteStory = true;
            ds.licensedLimit = licensedScientists;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST");
            analyst.mayAdmin = true;
            analyst.withoutAnyCode();
            analyst.maySQL = true;
            analyst.mayVisualML = false;
            analyst.mayWriteDashboards = true;
            analyst.mayReadProjectContent = true;
            analyst.mayWriteProjectContent = true;
            analyst.mayWriteWiki = true;
            analyst.mayReadGovern = true;
            analyst.mayWriteGovern = true;
            analyst.mayWriteStory = true;
            analyst.licensedLimit = licensedAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            LicensedProfile reader = new LicensedProfile("READER");
            reader.mayAdmin = false;
            reader.withoutAnyCode();
            reader.mayVisualML = false;
            reader.mayWriteDashboards = false;
            reader.mayReadProjectContent = true;
            reader.mayWriteProjectContent = false;
            reader.mayWriteWiki = false;
            reader.mayReadGovern = false;
            reader.mayWriteGovern = false;
            reader.mayWriteStory = false;
            reader.licensedLimit = licensedReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(reader.profile, reader);

            ret.fallbackProfile = "READER";
        } else if ("SAER".equals(licenseLimitsVersion)) {
            // SAER adds an EXPLORER tier between analyst and reader, whose limit is read from
            // maxExplorers.
            int licensedReaders = params.getIntParam("maxReaders", -1);
            int licensedExplorers = params.getIntParam("maxExplorers", -1);
            int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
            int licensedScientists = params.getIntParam("maxDataScientists", -1);

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST");
            ds.mayAdmin = true;
            ds.withAllCode();
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.mayWriteWiki = true;
            ds.mayReadGovern = true;
            ds.mayWriteGovern = true;
            ds.mayWriteStory = true;
            ds.licensedLimit = licensedScientists;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST");
            analyst.mayAdmin = true;
            analyst.withoutAnyCode();
            analyst.maySQL = true;
            analyst.mayVisualML = false;
            analyst.mayWriteDashboards = true;
            analyst.mayReadProjectContent = true;
            analyst.mayWriteProjectContent = true;
            analyst.mayWriteWiki = true;
            analyst.mayReadGovern = true;
            analyst.mayWriteGovern = true;
            analyst.mayWriteStory = true;
            analyst.licensedLimit = licensedAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            // Explorers may write dashboards, wiki and stories and may read governance. They may
            // not write project content or governance and have no code.
            LicensedProfile explorer = new LicensedProfile("EXPLORER");
            explorer.mayAdmin = false;
            explorer.withoutAnyCode();
            explorer.mayVisualML = false;
            explorer.mayWriteDashboards = true;
            explorer.mayReadProjectContent = true;
            explorer.mayWriteProjectContent = false;
            explorer.mayWriteWiki = true;
            explorer.mayReadGovern = true;
            explorer.mayWriteGovern = false;
            explorer.mayWriteStory = true;
            explorer.licensedLimit = licensedExplorers;
            explorer.demotesFrom.add("DATA_SCIENTIST");
            explorer.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(explorer.profile, explorer);


            // In this layout readers also list EXPLORER in demotesFrom, since explorers have
            // broader rights.
            LicensedProfile reader = new LicensedProfile("READER");
            reader.mayAdmin = false;
            reader.withoutAnyCode();
            reader.mayVisualML = false;
            reader.mayWriteDashboards = false;
            reader.mayReadProjectContent = true;
            reader.mayWriteProjectContent = false;
            reader.mayWriteWiki = false;
            reader.mayReadGovern = false;
            reader.mayWriteGovern = false;
            reader.mayWriteStory = false;
            reader.licensedLimit = licensedReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            reader.demotesFrom.add("EXPLORER");
            ret.licensedProfiles.put(reader.profile, reader);

            ret.fallbackProfile = "READER";
        } else if ("2018-1".equals(licenseLimitsVersion) || standardOfferUsesDesignerExplorerVisualDesignerPlatformAdmin(standardOffer)) {
            // This layout is built on DESIGNER instead of DATA_SCIENTIST. DESIGNER and EXPLORER
            // are always created, while PLATFORM_ADMIN, VISUAL_DESIGNER and READER appear only
            // when their max property is 0 or more.
            int licensedExplorers = params.getIntParam("maxExplorers", -1);
            int licensedDesigners = params.getIntParam("maxDesigners", -1);
            int licensedVisualDesigners = params.getIntParam("maxVisualDesigners", -1);
            int licensedPlatformAdmins = params.getIntParam("maxPlatformAdmins", -1);
            int licensedReaders = params.getIntParam("maxReaders", -1);

            LicensedProfile ds = new LicensedProfile("DESIGNER");
            ds.mayAdmin = true;
            ds.withAllCode();
            ds.mayVisualML = true;
            ds.mayWriteDashboards = true;
            ds.mayReadProjectContent = true;
            ds.mayWriteProjectContent = true;
            ds.mayWriteWiki = true;
            ds.mayReadGovern = true;
            ds.mayWriteGovern = true;
            ds.mayWriteStory = true;
            ds.licensedLimit = licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);

            // A missing maxPlatformAdmins reads as -1 and skips the profile, while 0 still creates
            // it with a zero limit. Platform admins get the same flags as designers and have no
            // demotesFrom entries.
            if(licensedPlatformAdmins >= 0) {
                LicensedProfile pa = new LicensedProfile("PLATFORM_ADMIN");
                pa.mayAdmin = true;
                pa.withAllCode();
                pa.mayVisualML = true;
                pa.mayWriteDashboards = true;
                pa.mayReadProjectContent = true;
                pa.mayWriteProjectContent = true;
                pa.mayWriteWiki = true;
                pa.mayReadGovern = true;
                pa.mayWriteGovern = true;
                pa.mayWriteStory = true;
                pa.licensedLimit = licensedPlatformAdmins;
                ret.licensedProfiles.put(pa.profile, pa);
            }

            // Visual designers keep every designer right except code, where only SQL is allowed.
            if(licensedVisualDesigners >= 0) {
                LicensedProfile vd = new LicensedProfile("VISUAL_DESIGNER");
                vd.mayAdmin = true;
                vd.withoutAnyCode();
                vd.maySQL = true;
                vd.mayVisualML = true;
                vd.mayWriteDashboards = true;
                vd.mayReadProjectContent = true;
                vd.mayWriteProjectContent = true;
                vd.mayWriteWiki = true;
                vd.mayReadGovern = true;
                vd.mayWriteGovern = true;
                vd.mayWriteStory = true;
                vd.licensedLimit = licensedVisualDesigners;
                vd.demotesFrom.add("DESIGNER");
                ret.licensedProfiles.put(vd.profile, vd);
            }

            LicensedProfile explorer = new LicensedProfile("EXPLORER");
            explorer.mayAdmin = false;
            explorer.withoutAnyCode();
            explorer.mayVisualML = false;
            explorer.mayWriteDashboards = true;
            explorer.mayReadProjectContent = true;
            explorer.mayWriteProjectContent = false;
            explorer.mayWriteWiki = true;
            explorer.mayReadGovern = true;
            explorer.mayWriteGovern = false;
            explorer.mayWriteStory = true;
            explorer.licensedLimit = licensedExplorers;
            // VISUAL_DESIGNER is added to demotesFrom only when that profile was created above, so
            // the list names only profiles that exist in this layout.
            if (licensedVisualDesigners >= 0) explorer.demotesFrom.add("VISUAL_DESIGNER");
            explorer.demotesFrom.add("DESIGNER");
            ret.licensedProfiles.put(explorer.profile, explorer);
            // READER is created under the same condition on its max, so when maxReaders is absent
            // this layout has no reader tier.
            if (licensedReaders >= 0) {
                LicensedProfile reader = new LicensedProfile("READER");
                reader.mayAdmin = false;
                reader.withoutAnyCode();
                reader.mayVisualML = false;
                reader.mayWriteDashboards = false;
                reader.mayReadProjectContent = true;
                reader.mayWriteProjectContent = false;
                reader.mayWriteWiki = false;
                reader.mayReadGovern = false;
                reader.mayWriteGovern = false;
                reader.mayWriteStory = false;
                reader.licensedLimit = licensedReaders;
                reader.demotesFrom.add("EXPLORER");
                if (licensedVisualDesigners >= 0) reader.demotesFrom.add("VISUAL_DESIGNER");
                reader.demotesFrom.add("DESIGNER");
                ret.licensedProfiles.put(reader.profile, reader);
            }

            // EXPLORER is the fallback in this layout; unlike READER, it is always created above.
            ret.fallbackProfile = "EXPLORER";
        } else if ("4".equals(licenseLimitsVersion)) {
            // Version 4 lists profile names in users.profiles, separated by commas, and each
            // name's settings live under users.profiles.<name>.* keys. For example,
            // users.profiles=A,B makes the loop read users.profiles.A.max,
            // users.profiles.A.mayAdmin and so on, then the same keys for B.
            String[] profiles = StringUtils.splitByWholeSeparator(params.getParam("users.profiles"), ",");
            for (String profile : profiles) {
                LicensedProfile lp = new LicensedProfile(profile);
                // The limit uses the one-argument getIntParam, so no -1 default is passed here as
                // it is in the other layouts.
                lp.licensedLimit = params.getIntParam("users.profiles." + profile + ".max");
                lp.mayAdmin = params.getBoolParam("users.profiles." + profile + ".mayAdmin", false);
                lp.mayPython = params.getBoolParam("users.profiles." + profile + ".mayPython", false);
                lp.mayJulia = params.getBoolParam("users.profiles." + profile + ".mayJulia", false);
                lp.mayR = params.getBoolParam("users.profiles." + profile + ".mayR", false);
                lp.mayScala = params.getBoolParam("users.profiles." + profile + ".mayScala", false);
                // Defaults differ per flag: SQL, dashboards, governance read and stories default
                // to true, and the rest default to false.
                lp.maySQL = params.getBoolParam("users.profiles." + profile + ".maySQL", true);
                lp.mayVisualML = params.getBoolParam("users.profiles." + profile + ".mayVisualML", false);
                lp.mayWriteDashboards = params.getBoolParam("users.profiles." + profile + ".mayWriteDashboards", true);
                lp.mayReadProjectContent = params.getBoolParam("users.profiles." + profile + ".mayReadProjectContent", false);
                lp.mayWriteProjectContent = params.getBoolParam("users.profiles." + profile + ".mayWriteProjectContent", false);
                // Defaults to the mayWriteProjectContent value read just above, so that line must
                // stay before this one.
                lp.mayWriteWiki = params.getBoolParam("users.profiles." + profile + ".mayWriteWiki", lp.mayWriteProjectContent);
                lp.mayReadGovern = params.getBoolParam("users.profiles." + profile + ".mayReadGovern", true);
                lp.mayWriteGovern = params.getBoolParam("users.profiles." + profile + ".mayWriteGovern", false);
                lp.mayWriteStory = params.getBoolParam("users.profiles." + profile + ".mayWriteStory", true);
                // mayAll is applied after the individual flags and turns every one of them on,
                // overriding any false value read above.
                if (params.getBoolParam("users.profiles." + profile + ".mayAll", false)) {
                    lp.mayWriteStory = true;
                    lp.mayWriteGovern = true;
                    lp.mayReadGovern = true;
                    lp.mayWriteWiki = true;
                    lp.mayWriteProjectContent = true;
                    lp.mayReadProjectContent = true;
                    lp.mayWriteDashboards = true;
                    lp.mayVisualML = true;
                    lp.maySQL = true;
                    lp.mayScala = true;
                    lp.mayR = true;
                    lp.mayJulia = true;
                    lp.mayPython = true;
                    lp.mayAdmin = true;
                }
                // A missing demotesFrom reads as an empty string, which splits into an empty list.
                // Unlike the fixed layouts, these names are not checked against the profiles being
                // built.
                String df = params.getParam("users.profiles." + profile + ".demotesFrom", "");
                lp.demotesFrom = Lists.newArrayList(StringUtils.splitByWholeSeparator(df, ","));

                // A name repeated in users.profiles replaces the earlier entry stored under the
                // same key.
                ret.licensedProfiles.put(lp.profile, lp);
            }

            // The fallback name is taken as given and is not checked against the parsed profiles.
            ret.fallbackProfile = params.getParam("users.profiles.fallbackProfile");
        } else {
            // The result is left unchanged: no profiles are added and no fallback is set.
            logger.warn("Could not parse license profile limits");
        }

    }

    /**
     * Adds a profile named NONE with every permission false and a licensedLimit of -1, unless one
     * is already present. Calling it twice still adds only one.
     */
    public static void addNoneProfile(LimitsStatusComputer.LicenseLimitsStatus ls) {
        // Matches on each value's profile field rather than on the map key, so a NONE entry stored
        // under another key also counts.
        boolean alreadyThere = ls.licensedProfiles.values().stream().anyMatch(p -> "NONE".equals(p.profile));
        if (!alreadyThere) {
            LicensedProfile none = new LicensedProfile("NONE");
            none.mayAdmin = false;
            none.withoutAnyCode();
            none.mayVisualML = false;
            none.mayWriteDashboards = false;
            none.mayReadProjectContent = false;
            none.mayWriteProjectContent = false;
            none.mayWriteWiki = false;
            none.mayReadGovern = false;
            none.mayWriteGovern = false;
            none.mayWriteStory = false;
            none.licensedLimit = -1;
            ls.licensedProfiles.put(none.profile, none);
        }
    }

    /**
     * Returns true for any non-null offer, whatever its text, so every license with a
     * standardOffer that reaches this check gets the 2018-1 layout.
     */
    private static final boolean standardOfferUsesDesignerExplorerVisualDesignerPlatformAdmin(String standardOffer) {
        // Any standard offer uses these profiles
        return standardOffer != null;
    }

    /**
     * Logger for the licensing category, used only when no layout matches.
     */
    private static Logger logger = Logger.getLogger("dku.licensing");
}
