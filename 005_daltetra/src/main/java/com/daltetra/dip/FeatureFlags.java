/*
 * Answers whether a named feature is turned on, using an environment override, runtime parameters
 * and a built-in default list, and lists the flags that are on. isEnabled and listEnabled read
 * different sources: the environment override is consulted only by isEnabled.
 */
package com.daltetra.dip;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeatureFlags {
    
    public static final String APINODE_CODEENVS_GLOBAL_CACHE = "apinode_codeenvs_global_cache";
    public static final String CODE_SAMPLES_PERMISSIONS = "codeSamplesPermissions";
    public static final String MODEL_OFFLOAD = "modelOffload";
    
    /**
     * Public and mutable, so any change made at runtime affects both methods.
     */
    public static Set<String> DEFAULT_ENABLED_FEATURE_FLAGS = Sets.newHashSet("allowForeignInProjectObjectLists",
                                                                              "enableForeignSavedModelView",
                                                                              "newSQLNotebookEditor",
                                                                              "pdfium_screenshotter");

    /**
     * Any value of DKU_<name>, even "false" or empty, turns the flag on. For example, with
     * DKU_modelOffload set, the flag is on whatever the parameter dku.feature.modelOffload.enabled
     * says.
     */
    public static boolean isEnabled(String name) {
        // Override from the environment
        if (System.getenv("DKU_" + name) != null) {
            return true;
        }

        // Default comes from the built-in list of enabled flags
        boolean defaultValue = DEFAULT_ENABLED_FEATURE_FLAGS.contains(name);

        return DKUApp.getParams().getBoolParam("dku.feature." + name + ".enabled", defaultValue);
    }
    
    /**
     * Starts from the defaults, then applies each parameter whose value is "true" or "false" in
     * any case; other values are ignored. The greedy group maps dku.feature.a.b.enabled to "a.b".
     * The order follows the hash set, so it is not fixed.
     */
    public static List<String> listEnabled() {
        Set<String> result = new HashSet<>(DEFAULT_ENABLED_FEATURE_FLAGS);
        Pattern featureFlagPattern = Pattern.compile("dku\\.feature\\.(.*)\\.enabled");
        for (Map.Entry<String, String> kv : DKUApp.getParams().getAll().entrySet()) {
            Matcher featureFlagMatcher = featureFlagPattern.matcher(kv.getKey());
            if (featureFlagMatcher.matches() && "true".equalsIgnoreCase(kv.getValue())) {
                result.add(featureFlagMatcher.group(1));
            } else if (featureFlagMatcher.matches() && "false".equalsIgnoreCase(kv.getValue())) {
                result.remove(featureFlagMatcher.group(1));
            }
        }
        return Lists.newArrayList(result);
    }
}
