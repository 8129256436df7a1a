/*
 * Holds the fields of an app's descriptor file, including its connection mapping, code environment
 * name and optional user capability requirements.
 */
package com.daltetra.dip.businessapps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Stored as `business-app.json`
 *
 */
public class BusinessAppDescriptor {
    public static final String FILENAME = "business-app.json";
    public static final String ARCHIVE_FILENAME = "app.zip";

    public String id;
    public String version;
    public String name;
    public String webAppId;
    public Map<String, String> connections;
    public String description;
    public String documentationURL;
    public String codeEnvName;

    public @Nullable UserRequirements userRequirements;

    public static class UserRequirements {
        /**
         * Nested lists of capability strings, created empty so a freshly constructed object has no
         * null list here.
         */
        public List<List<String>> capabilities = new ArrayList<>();
    }
}
