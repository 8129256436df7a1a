package com.daltetra.dip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeatureFlags {

    /** Returns whether the feature flag is enabled through the environment or the configuration **/
    public static boolean isEnabled(String featureFlagKey){
        /* We check whether the feature is set in the environment */
        boolean envEnable = System.getenv("DKU_" + featureFlagKey) != null;
        // Setting DKU_<key> to any value, even an empty one, enables the flag. The environment can
        // never disable a flag enabled in configuration.
        if (envEnable){
            return true;
        }
        // For key "foo" this reads dku.feature.foo.enabled, which defaults to false.
        return ApplicationConfigurator.getParams().getBoolParam("dku.feature." + featureFlagKey + ".enabled", false);
    }

    public static List<String> getFeatureFlags() {
        List<String> l = new ArrayList<>();
        final Pattern featureFlagPattern = Pattern.compile("dku\\.feature\\.(.*)\\.enabled");
        for (Map.Entry<String,String> kv : ApplicationConfigurator.getParams().getAll().entrySet()) {
            final Matcher featureFlagMatcher = featureFlagPattern.matcher(kv.getKey());
            // Only configuration parameters are scanned, so flags enabled through the environment
            // are not listed. The key dku.feature.a.b.enabled yields "a.b".
            if (featureFlagMatcher.matches() && "true".equalsIgnoreCase(kv.getValue())) {
                l.add(featureFlagMatcher.group(1));
            }
        }
        return l;
    }
}
