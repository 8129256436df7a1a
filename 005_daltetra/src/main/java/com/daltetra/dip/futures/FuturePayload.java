/*
 * A plain mutable description of a job. Callers fill action, displayName and targets, and can
 * chain withExtra and withPart. targets starts as an empty list. extras stays null until the first
 * withExtra call. getProjectKey reads the project from the first target only.
 */
package com.daltetra.dip.futures;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Describes what a future is doing: its action, the objects it targets,
 * a display name and optional extra data.
 */
public final class FuturePayload {
    public String action;
    
    /**
     * A target is identified by a project key and an object type, optionally with an object ID, a
     * name and a subtype. After construction only part can change, through withPart.
     */
    public static class FuturePayloadTarget {
        public @Nullable final String objectType;
        public @Nullable final String projectKey;
        public @Nullable final String objectId;
        public @Nullable final String name;
        public @Nullable final String subType;
        /**
         * Not final, unlike the other fields, so withPart can set it on an existing target. It
         * starts as null.
         */
        public String part;
        
        /**
         * The object ID, name and subtype stay null.
         */
        public FuturePayloadTarget(@Nullable String projectKey, @Nullable String objectType) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = null;
            this.name = null;
            this.subType = null;
        }

        public FuturePayloadTarget(@Nullable String projectKey, @Nullable String objectId, @Nullable String name, @Nullable String objectType) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.name = name;
            this.subType = null;
        }
        
        /**
         * The argument order puts objectType last, after subType.
         */
        public FuturePayloadTarget(@Nullable String projectKey, @Nullable String objectId, @Nullable String name, @Nullable String subType, @Nullable String objectType) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.name = name;
            this.subType = subType;
        }
        
        /**
         * Changes this target in place and returns it for chaining; no copy is made.
         */
        public FuturePayloadTarget withPart(String part) {
            this.part = part;
            return this;
        }
    }
    /**
     * Starts empty rather than null, so getProjectKey can check the size without a null check.
     */
    public @NonNull List<FuturePayloadTarget> targets = Lists.newArrayList();
    
    public String displayName;
    public Map<String, Object> extras;

    public @Nullable String getProjectKey() {
        if (targets.size() == 0) {
            return null;
        }
        // Only the first target counts. The result is null when there are no targets, or when that
        // target's project key is null.
        return targets.get(0).projectKey;
    }

    public static FuturePayload newSimple(String actionType, String displayName) {
        FuturePayload fp = new FuturePayload();
        fp.action = actionType;
        fp.displayName = displayName;
        return fp;
    }

    /**
     * Creates a HashMap on the first call. A repeated key replaces the earlier value. Returns this
     * for chaining.
     */
    public FuturePayload withExtra(String key, Object value) {
        if (extras == null) {
            extras = Maps.newHashMap();
        }
        extras.put(key, value);
        return this;
    }
}
