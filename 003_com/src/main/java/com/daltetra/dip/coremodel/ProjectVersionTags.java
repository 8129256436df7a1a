package com.daltetra.dip.coremodel;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Stores the version tags and the co-build tags of the objects of a project,
 * keyed by the object's taggable type and id.
 */

public class ProjectVersionTags {
    /**
     * Shared by the SerializedName annotations and the custom serializer, so the field names and
     * the written keys stay the same.
     */
    private static final String TAGS = "tags";
    private static final String COBUILD_TAGS = "cobuildTags";

    /**
     * The project key.
     */
    @JSON.FileTransient
    public String projectKey;

    /**
     * Represents versionTag and cobuildTags for an object.
     */
    public static class ExternalizedTags {
        public @Nullable VersionTag versionTag;
        public TaggableObjectsService.@Nullable CobuildTags cobuildTags;

        public ExternalizedTags(@Nullable VersionTag versionTag, TaggableObjectsService.@Nullable CobuildTags cobuildTags) {
            this.versionTag = versionTag;
            this.cobuildTags = cobuildTags;
        }

        /**
         * Only non-null tags overwrite. A tag that was never externalized leaves the object's
         * current value in place.
         */
        public void copyTo(TaggableObjectsService.TaggableObject object) {
            if (versionTag != null) {
                object.versionTag = versionTag;
            }
            if (cobuildTags != null) {
                object.cobuildTags = cobuildTags;
            }
        }
    }

    @SerializedName(TAGS)
    private Map<String, VersionTag> versionTagsByObjectKey = new HashMap<>();

    @SerializedName(COBUILD_TAGS)
    private Map<String, TaggableObjectsService.CobuildTags> cobuildTagsByObjectKey = new HashMap<>();

    public ProjectVersionTags() {
    }

    public ProjectVersionTags withProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    /**
     * @return the objectKey globally identifying a tagged object.
     */
    private String getObjectKey(ITaggingService.TaggableType taggableType, String objectId) {
        // Example: type DATASET and id "orders" give "DATASET.orders". Both maps use this key.
        return taggableType.name() + "." + objectId;
    }

    /**
     * @return the version and cobuild tags if already externalized for this taggable object.
     */
    public ExternalizedTags getExternalizedTags(ITaggingService.TaggableType taggableType, String objectId) {
        var objectKey = getObjectKey(taggableType, objectId);
        // Never returns null, but either field is null when nothing is stored for that key.
        return new ExternalizedTags(versionTagsByObjectKey.get(objectKey), cobuildTagsByObjectKey.get(objectKey));
    }

    /**
     * @return the version and cobuild tags if already externalized for this taggable object.
     */
    public ExternalizedTags getExternalizedTags(TaggableObjectsService.TaggableObject object) {
        return getExternalizedTags(object.getTaggableType(), object.getId());
    }

    /**
     * Set the externalized version and cobuild tags for a given tagged object. A null tag
     * leaves the stored one unchanged.
     */
    public void setExternalizedTags(ITaggingService.TaggableType taggableType, String objectId, VersionTag versionTag, TaggableObjectsService.CobuildTags cobuildTags) {
        // A null argument is skipped, so this method cannot remove a stored entry.
        if (versionTag != null) {
            versionTagsByObjectKey.put(getObjectKey(taggableType, objectId), versionTag);
        }
        if (cobuildTags != null) {
            cobuildTagsByObjectKey.put(getObjectKey(taggableType, objectId), cobuildTags);
        }
    }

    /**
     * Set the externalized version and cobuild tags for a given tagged object. A null tag
     * leaves the stored one unchanged.
     */
    public void setExternalizedTags(TaggableObjectsService.TaggableObject object, VersionTag versionTag, TaggableObjectsService.CobuildTags cobuildTags) {
        setExternalizedTags(object.getTaggableType(), object.getId(), versionTag, cobuildTags);
    }


    public static void registerAdapter() {
        // Only serialization is customized. The keys written below match the SerializedName names
        // of the fields.
        JSON.registerAdapter(ProjectVersionTags.class, new JsonSerializer<ProjectVersionTags>() {
            @Override
            public JsonElement serialize(ProjectVersionTags versionTags, Type type, JsonSerializationContext ctx) {
                var root = new JsonObject();

                // projectKey is FileTransient, so it is written only when the context does not
                // exclude such fields.
                if (!JSON.excludesFileTransient(ctx)) {
                    root.addProperty("projectKey", versionTags.projectKey);
                }

                root.add(TAGS, toJsonObject(ctx, versionTags.versionTagsByObjectKey));
                root.add(COBUILD_TAGS, toJsonObject(ctx, versionTags.cobuildTagsByObjectKey));

                return root;
            }

            private static <T> JsonObject toJsonObject(JsonSerializationContext ctx, Map<String, T> map) {
                // Keys are written in sorted order, so the same content always gives the same JSON
                // whatever the HashMap iteration order.
                List<String> sortedKeys = map.keySet().stream().sorted().toList();
                var jsonObject = new JsonObject();
                for (var key : sortedKeys) {
                    T tag = map.get(key);
                    // A null value is written as an explicit JSON null rather than dropped.
                    if (tag == null) {
                        jsonObject.add(key, JsonNull.INSTANCE);
                    } else {
                        jsonObject.add(key, ctx.serialize(tag));
                    }
                }
                return jsonObject;
            }
        });
    }
}
