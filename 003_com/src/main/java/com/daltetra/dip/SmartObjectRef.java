/*
 * Represents a reference to a taggable object that may live in another project. A null projectKey
 * marks a local reference, and whichever project key the caller passes as context fills it in.
 * Smart names of the form "id" or "PROJECT.id" are parsed into references and rebuilt by
 * getSmartName. fromResolved drops the project key when it matches the context, so the reference
 * reads as local and maps back to the same project through toTaggableObjectRef with that context.
 */
package com.daltetra.dip;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jspecify.annotations.Nullable;

/**
 * a Smart object ref points to a cross-project object, it is not necessarily
 * valid, in case the target project does not exist etc.
 */
public class SmartObjectRef {
    public String objectId;
    public ITaggingService.TaggableType objectType;
    public @Nullable String projectKey; // if NULL, the objectId is local

    public SmartObjectRef(@Nullable String projectKey, ITaggingService.TaggableType objectType, String objectId) {
        this.projectKey = projectKey;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    public SmartObjectRef(ITaggingService.TaggableType objectType, String objectId) {
        this(null, objectType, objectId);
    }

    public static SmartObjectRef localRef(ITaggingService.TaggableType objectType, String objectId) {
        return new SmartObjectRef(objectType, objectId);
    }

    /*
     * make sure it is compatible with toTaggableObjectRef
     */
    public static SmartObjectRef fromResolved(ITaggingService.TaggableType objectType, String projectKey, String objectId, String contextProjectKey) {
        // contextProjectKey must not be null. With context "P", a resolved project "P" gives a
        // local reference and "Q" gives a foreign one; a null projectKey also ends up local.
        if (contextProjectKey.equals(projectKey)) {
            return new SmartObjectRef(objectType, objectId);
        } else {
            return new SmartObjectRef(projectKey, objectType, objectId);
        }
    }

    public static SmartObjectRef fromSmartName(ITaggingService.TaggableType objectType, String objectSmartName) {
        checkSmartName(objectSmartName);
        // An empty name passes the checks and has no dot, so it becomes a local reference with an
        // empty id.
        if (!objectSmartName.contains(".")) {
            return new SmartObjectRef(objectType, objectSmartName);
        }
        // After checkSmartName there is exactly one dot, and it is neither first nor last, so the
        // split yields exactly two chunks: "PROJ.ds" gives project "PROJ" and id "ds".
        String[] chunks = StringUtils.split(objectSmartName, ".");
        return new SmartObjectRef(chunks[0], objectType, chunks[1]);
    }

    private static void checkSmartName(String objectSmartName) {
        // checkArgument throws IllegalArgumentException, so null, misplaced dots and extra dots
        // all fail with the same exception type.
        Preconditions.checkArgument(objectSmartName != null, "object name not specified");
        if (objectSmartName.startsWith(".")) {
            throw new IllegalArgumentException("DSS identifiers cannot start with '.', a project key is required");
        }
        if (objectSmartName.endsWith(".")) {
            throw new IllegalArgumentException("DSS identifiers cannot end with '.', an id is required");
        }
        if (StringUtils.countMatches(objectSmartName, ".") > 1) {
            throw new IllegalArgumentException("DSS identifiers cannot contain several dots '.'");
        }
    }

    @Override
    public String toString() {
        if (projectKey == null) {
            // For example, a local dataset "ds" prints its type followed by "ds", and a foreign
            // one prints "PROJ.ds" instead.
            return "<" + objectType + " " + objectId + "/>";
        }
        return "<" + objectType + " " + projectKey + "." + objectId + "/>";
    }

    public String getProjectKey(String contextProjectKey) {
        return projectKey == null ? contextProjectKey : projectKey ;
    }

    public String getSmartName() {
        if (projectKey == null) {
            return objectId;
        } else {
            return projectKey + "." + objectId;
        }
    }

    // assumes new form (contextProjectKey.objectId)
    public String getFullId(String contextProjectKey) {
        // Local references take the context key, so "ds" with context "P" gives "P.ds", while a
        // foreign "Q.ds" stays "Q.ds" whatever the context is.
        return getProjectKey(contextProjectKey) + "." + objectId;
    }

    public boolean isForeign() {
        return projectKey != null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        } else if (!(o instanceof SmartObjectRef)) {
            return false;
        }
        SmartObjectRef ref = (SmartObjectRef) o;
        // StringUtils.equals is null-safe, so two local references can match. A local reference
        // never equals a foreign one, even when the foreign key is the project the local one is
        // used in.
        return StringUtils.equals(projectKey, ref.projectKey) &&
                StringUtils.equals(objectId, ref.objectId) &&
                objectType == ref.objectType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, which keeps equal references in
        // the same bucket.
        return new HashCodeBuilder(17, 31).
                append(projectKey).
                append(objectId).
                append(objectType).
                toHashCode();
    }

    /**
     * Adds a display name and an ML category but inherits equals and hashCode, so references that
     * differ only in these fields compare as equal.
     */
    public static class SmartObjectRefWithName extends SmartObjectRef {
        public @JSON.FileTransient String objectDisplayName;
        public String savedModelMLCategory;

        public SmartObjectRefWithName(SmartObjectRef ref, String objectDisplayName) {
            // Copies the three fields rather than keeping the given reference, so later changes to
            // that reference do not affect this one.
            super(ref.projectKey, ref.objectType, ref.objectId);
            this.objectDisplayName = objectDisplayName;
        }

        public void setSavedModelMLCategory(SavedModel sm) {
            this.savedModelMLCategory = sm.getMLCategory();
        }
    }

    public TaggableObjectsService.TaggableObjectRef toTaggableObjectRef(String contextProjectKey) {
        // A local reference is resolved to the context project here, so the result always carries
        // an explicit project key unless both keys are null.
        return new TaggableObjectsService.TaggableObjectRef(getProjectKey(contextProjectKey), objectType, objectId);
    }

}
