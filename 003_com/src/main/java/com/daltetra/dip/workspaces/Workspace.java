/*
 * Models a workspace: a keyed, named, colored collection of objects with permissions and tags,
 * which FilesBasedWorkspacesDAO reads and writes as JSON. Each WorkspaceObject is one of four
 * kinds, set by which of reference, appId, htmlLink or story is non-null, and getType, toString,
 * equals and the lookup helpers all test those fields. Workspace joins the tagging system as a
 * TaggableObject whose id is the workspace key and whose project key is null. The lookup helpers
 * scan workspaceObjects in list order and return the first match or null.
 */
package com.daltetra.dip.workspaces;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

@UIModel
public class Workspace extends TaggableObjectsService.TaggableObject {

    /**
     * Equality and hashing leave out id, so two links that differ only in id count as the same
     * link, which also makes WorkspaceObjects holding them equal.
     */
    public static class HtmlLink {
        public String id;
        public String name;
        public String url;
        public String description;

        public HtmlLink() {}

        public HtmlLink(String id, String name, String url, String description) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.description = description;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HtmlLink htmlLink = (HtmlLink) o;
            return Objects.equals(name, htmlLink.name) &&
                    Objects.equals(url, htmlLink.url) &&
                    Objects.equals(description, htmlLink.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, url, description);
        }
    }

    public enum ThumbnailMode {
        DEFAULT,
        UPLOAD,
        DESCRIPTION
    };

    /**
     * Equality covers references, title, id and description, and uses instanceof, so a subclass
     * instance can compare equal to a Story.
     */
    public static class Story {
        /**
         * Starts as an empty set rather than null.
         */
        public Set<String> references = new HashSet<>();
        public String title;
        public String id;
        public String description;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Story)) return false;
            Story story = (Story) o;
            return Objects.equals(references, story.references) &&
                    Objects.equals(title, story.title) &&
                    Objects.equals(id, story.id) &&
                    Objects.equals(description, story.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(references, title, id, description);
        }
    }

    /**
     * Which kind an entry is depends on the first non-null of reference, appId, htmlLink and
     * story, checked in that order.
     */
    public static class WorkspaceObject {
        public String id;

        public TaggableObjectsService.@Nullable TaggableObjectRef reference;
        public @Nullable String appId;
        public @Nullable HtmlLink htmlLink;
        public @Nullable Story story;

        public @Nullable String customName;
        @JSON.FileTransient
        public String displayName;
        @JSON.FileTransient
        public String defaultName;
        @JSON.FileTransient
        public String subType;

        public @Nullable ThumbnailMode thumbnailMode;
        public @Nullable String customThumbnailImageId;
        public @Nullable String customThumbnailImage;
        public @Nullable String customThumbnailDescription;
        @JSON.FileTransient
        public String thumbnailData;
        @JSON.FileTransient
        public String defaultThumbnailData;

        @JSON.FileTransient
        public String shortDesc;
        @JSON.FileTransient
        public String description;

        @JSON.FileTransient
        public boolean isAppImg;
        @JSON.FileTransient
        public @Nullable String appImgColor;
        @JSON.FileTransient
        public @Nullable Boolean appShowInitials;
        @JSON.FileTransient
        public boolean starred;
        @JSON.FileTransient
        public @Nullable JsonElement extraInfo;

        public @Nullable WorkspaceObjectMetadata metadata;

        /**
         * workspaceTags starts empty and isPinned starts false rather than null, so newly built
         * objects have usable defaults.
         */
        public List<String> workspaceTags = new ArrayList<>();
        public Boolean isPinned = false;

        /**
         * Reference constructor
         * @param reference the object reference
         */
        public WorkspaceObject(TaggableObjectsService.@Nullable TaggableObjectRef reference) {
            this.reference = reference;
        }

        /**
         * Link constructor
         * @param htmlLink the html link
         */
        public WorkspaceObject(@Nullable HtmlLink htmlLink) {
            this.htmlLink = htmlLink;
        }

        /**
         * App constructor
         * @param appId the app unique ID
         */
        public WorkspaceObject(@Nullable String appId) {
            this.appId = appId;
        }

        public WorkspaceObject() {}

        /**
         * For a reference it returns the referenced type's enum name; otherwise it returns APP,
         * LINK or STORY, and null when no kind field is set. An object with both appId and
         * htmlLink reports APP.
         */
        public String getType(){
            if(reference != null){
                return reference.type.name();
            }
            if(appId != null){
                return "APP";
            }
            if(htmlLink != null){
                return "LINK";
            }
            if(story != null){
                return "STORY";
            }
            return null;
        }

        /**
         * Identity uses only the four kind fields; id, names, thumbnails, tags, pin state and
         * metadata are ignored, so two entries for the same app are equal even with different ids.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WorkspaceObject workspaceObject = (WorkspaceObject) o;
            return Objects.equals(reference, workspaceObject.reference) &&
                    Objects.equals(htmlLink, workspaceObject.htmlLink) &&
                    Objects.equals(appId, workspaceObject.appId) &&
                    Objects.equals(story, workspaceObject.story);
        }

        @Override
        public int hashCode() {
            return Objects.hash(reference, htmlLink, appId, story);
        }

        @Override
        public String toString() {
            // Only the first non-null kind field is printed, in the same order as getType; an
            // object with none returns Unknown without braces.
            StringJoiner joiner = new StringJoiner(", ", "{", "}");
            if(reference != null) {
                joiner.add("reference:" + reference);
            } else if(appId != null) {
                joiner.add("appId:" +appId);
            } else if(htmlLink != null) {
                joiner.add("htmlLink=" + htmlLink);
            } else if(story != null) {
                joiner.add("story=" + story);
            } else {
                return "Unknown";
            }
            return joiner.toString();
        }
    }

    /**
     * The primitive long fields such as addedOn hold 0 when never set, while the boxed
     * totalColumns and lastModifiedByMe hold null.
     */
    public static class WorkspaceObjectMetadata {
        /** Last user who added this object to this workspace. */
        public @Nullable String addedBy;

        /** Date at which this object was added to this workspace. */
        public @Nullable long addedOn;

        /** Last user who modified this object in this workspace. */
        public @Nullable String lastModifiedBy;
        
        /** Date at which this object was last modified in this workspace. */
        public @Nullable long lastModifiedOn;

        @JSON.FileTransient
        /** Number of columns in this object. */
        public @Nullable Integer totalColumns;

        /** Last build date of the object. */
        @JSON.FileTransient
        public @Nullable long lastBuild;

        /** Last time the object was modified. */
        @JSON.FileTransient
        public @Nullable long referencedObjectLastModifiedOn;

        /** The author of the last modification */
        @JSON.FileTransient
        public @Nullable String referencedObjectLastModifiedBy;
        
        /** Tell whether the current user was the last to modify the object */
        @JSON.FileTransient
        public @Nullable Long lastModifiedByMe;

        /** Creation date of the object. */
        @JSON.FileTransient
        public @Nullable long referencedObjectCreatedOn;

        /** The author of the object */
        @JSON.FileTransient
        public @Nullable String referencedObjectCreatedBy;        
    }

    public String workspaceKey;
    public String workspaceName;
    public String displayName;
    public String color;

    public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();

    @JSON.FileTransient
    public BasePermissions.Permissions currentUserPermissions;

    /**
     * LinkedHashMap keeps tags in insertion order when iterated.
     */
    public Map<String, TaggingService.TagInfo> workspaceObjectTags = new LinkedHashMap<>();

    public List<WorkspaceObject> workspaceObjects = new ArrayList<>();

    /**
     * A workspace belongs to no project: the getter returns null and setProjectKey ignores its
     * argument.
     */
    @Override
    public String getProjectKey() {
        return null;
    }

    @Override
    public String getId() {
        return workspaceKey;
    }

    @Override
    public void setProjectKey(String id) {}

    /**
     * getId and setId both map onto workspaceKey, so changing the id through the tagging interface
     * also changes the key that save uses for the file path.
     */
    @Override
    public void setId(String id) {
        workspaceKey = id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.WORKSPACE;
    }

    @Override
    public TaggableObjectsService.TaggableObjectRef getRef() {
        // Builds a ref with a null project key and the workspace key as both id and last argument.
        return new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.WORKSPACE, workspaceKey, workspaceKey);
    }

    /**
     * With a null appId this is true whenever any object has no appId, because
     * Objects.equals(null, null) is true.
     */
    public boolean containsApp(String appId) {
        return getAppObject(appId) != null;
    }

    public WorkspaceObject getAppObject(String appId) {
        return workspaceObjects.stream().filter(wo -> Objects.equals(appId, wo.appId)).findFirst().orElse(null);
    }

    public WorkspaceObject getAppByObjectId(String id) {
        // Unlike getAppObject, this matches on the entry id and requires appId to be set, so a
        // link or story with the same id is not returned.
        return workspaceObjects.stream().filter(wo -> wo.appId != null && Objects.equals(id, wo.id)).findFirst().orElse(null);
    }

    public WorkspaceObject getLinkByObjectId(String id) {
        return workspaceObjects.stream().filter(wo -> wo.htmlLink != null && Objects.equals(id, wo.id)).findFirst().orElse(null);
    }

    public WorkspaceObject getStoryByObjectId(String id) {
        return workspaceObjects.stream().filter(wo -> wo.story != null && Objects.equals(id, wo.id)).findFirst().orElse(null);
    }

    /**
     * A null type or id acts as a wildcard: contains("P", null, null) is true when any object
     * references something in project P. Objects without a reference never match, and a null
     * projectKey throws.
     */
    public boolean contains(String projectKey, ITaggingService.@Nullable TaggableType type, @Nullable String id) {
        return workspaceObjects.stream().anyMatch(wo -> matchesObject(wo.reference, projectKey, type, id));
    }

    public WorkspaceObject getReference(TaggableObjectsService.TaggableObjectRef ref) {
        // The null check excludes non-reference objects before matchesObject runs; a null ref, or
        // a ref whose projectKey is null, throws.
        return workspaceObjects.stream().filter(wo -> wo.reference != null && matchesObject(wo.reference, ref.projectKey, ref.type, ref.id)).findFirst().orElse(null);
    }

    private boolean matchesObject(TaggableObjectsService.TaggableObjectRef tor, String projectKey, ITaggingService.@Nullable TaggableType type, @Nullable String id) {
        // Throws NullPointerException for a null projectKey before tor is checked, so it fails
        // even for objects that have no reference.
        Preconditions.checkNotNull(projectKey, "projectKey");
        return tor != null && projectKey.equals(tor.projectKey) && (type == null || type.equals(tor.type)) && (id == null || id.equals(tor.id));
    }

}
