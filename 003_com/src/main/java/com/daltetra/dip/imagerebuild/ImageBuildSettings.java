/*
 * Reads image-rebuild options. The concurrency limit and the automatic-rebuild switch come from
 * the general settings and are looked up again on each call, while the exclusion regexes and the
 * CDE opt-out come from application properties. Exclusion checks split a comma-separated property
 * into patterns and test the name against each one.
 */
package com.daltetra.dip.imagerebuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageBuildSettings {

    private static final String EXCLUDED_CODE_ENVS_REGEX_DIP_PROPERTY = "dku.imagerebuild.excludedCodeEnvs";
    private static final String EXCLUDED_CODE_STUDIOS_REGEX_DIP_PROPERTY = "dku.imagerebuild.excludedCodeStudios";
    private static final String EXCLUDE_CDE_DIP_PROPERTY = "dku.imagerebuild.excludeCDE";

    public static int getMaxConcurrentImageBuilds() {
        return ApplicationConfigurator
            .getGeneralSettingsUnsafeAutoTXN()
            .containerSettings
            .maximumConcurrentImageBuilds;
    }

    private static String getExcludedCodeEnvsRegex() {
        return DKUApp.getProperty(EXCLUDED_CODE_ENVS_REGEX_DIP_PROPERTY, "");
    }

    private static String getExcludedCodeStudiosRegex() {
        return DKUApp.getProperty(EXCLUDED_CODE_STUDIOS_REGEX_DIP_PROPERTY, "");
    }

    public static boolean isAutomaticRebuildEnabled() {
        return ApplicationConfigurator
            .getGeneralSettingsUnsafeAutoTXN()
            .containerSettings
            .automaticRebuildOfOutdatedContainerImages;
    }

    public static boolean isCodeStudioExcludedFromAutomaticRebuild(String codeStudio) {
        return isExcluded(codeStudio, getExcludedCodeStudiosRegex());
    }
    
    public static boolean isCodeEnvExcludedFromAutomaticRebuild(String envName) {
        return isExcluded(envName, getExcludedCodeEnvsRegex());
    }


    /**
     * CDE rebuilds need the global switch on and the property left at its default of false.
     */
    public static boolean isAutomaticRebuildEnabledForCde() {
        return isAutomaticRebuildEnabled() && !DKUApp.getProperty(EXCLUDE_CDE_DIP_PROPERTY, false);
    }

    /**
     * Each pattern must match the whole name and is compiled on every call, so property edits
     * apply at once; "a.*,b" excludes "abc" and "b" but not "xb". With the empty default, the
     * single empty pattern matches only an empty name.
     */
    private static boolean isExcluded(String nameToCheck, String excludedNames){
        for (String excludedRegex : excludedNames.split(",")){
            Pattern excludedPattern = Pattern.compile(excludedRegex);
            Matcher excludedMatcher = excludedPattern.matcher(nameToCheck);

            if (excludedMatcher.matches()) {
                return true;
            }
        }
        return false;
    }
}
