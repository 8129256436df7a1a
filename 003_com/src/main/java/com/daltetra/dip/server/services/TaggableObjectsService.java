/*
 * Maintains the creation, version and Cobuild tags of taggable objects, and defines the shared
 * shapes used to list, filter, summarize and reference them. Callers run handleCreate or
 * handleUpdate before their own save logic. These methods validate the id, then stamp tags
 * authored by the user of the current write transaction. They recompute Cobuild tags only when
 * that user's assistant context is a Cobuild context. setEditionInfoFromTags later copies those
 * tags into a list item, resolving authors through the autowired users service. TaggableObjectRef
 * identifies an object by project, type, id and optional workspace, treating all blank workspace
 * keys as equal.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.stereotype.MightBeUnsafe;
import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.InterestsInternalDB.Interest;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.timelines.TimelinesService.TimelineWithVersioning;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Objects;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaggableObjectsService {
    /**
     * Used only by setEditionInfoFromTags, for trace messages about missing tags and a warning
     * when copying fails.
     */
    static Logger logger = Logger.getLogger("dku.services.taggableobjects");

    /**
     * Allows to report on version tags for object format that support it.
     */
    public abstract static class TaggableObject implements MightBeUnsafe {
        public @Nullable String description;
        public @Nullable String shortDesc;

        /** Version tag for the creation of the object. Set once on creation. */
        public @Nullable VersionTag creationTag;
        /** Version tag for the last update to the object. Incremented on every update */
        public @Nullable VersionTag versionTag;

        /** Indicates whether the version tag was created or last updated by cobuild */
        public @Nullable CobuildTags cobuildTags;

        /**
         * The list is handed by reference to TaggableListItem, so later changes to it show through
         * both objects.
         */
        public List<String> tags = new ArrayList<>();

        public JsonObject customFields = new JsonObject();

        public Checklists checklists = new Checklists();

        public abstract TaggableType getTaggableType();

        public abstract String getProjectKey();

        public abstract void setProjectKey(String projectKey);

        public abstract String getId();
        public abstract void setId(String id);
        public abstract String getDisplayName();
        /**
         * Defaults to null; subclasses may override it.
         */
        public String getSubtype() {
            return null;
        }

        public @Nullable String getDescription() {
            return description;
        }

        public @Nullable String getShortDesc() {
            return shortDesc;
        }

        /**
         * Plain concatenation: project MYPROJ and id ds1 give MYPROJ.ds1, and a null part prints
         * as the text null.
         */
        public String getFullId() {
            return getProjectKey() + "." + getId();
        }

        public List<String> getTags() {
            return tags;
        }

        /**
         * The ref carries no workspace key, so it equals refs whose workspace key is blank.
         */
        public TaggableObjectRef getRef() {
            return new TaggableObjectRef(getProjectKey(), getTaggableType(), getId());
        }

    }

    /**
     * Tags set on creation and on update of a taggable object when done through cobuild
     */
    public static class CobuildTags {
        /**
         * Whether the object has been originally built by cobuild.
         * This cannot be set to false once it was true.
         */
        public boolean createdByCobuild;
        /**
         * Copied from the version tag's last-modified time, or from System.currentTimeMillis in
         * createdNow.
         */
        public long lastEditTimestamp;
        public String conversationId;
        public String runId;
        /** Version number of the version tag at the last cobuild edit */
        public @Nullable Long lastEditVersionNumber;

        /**
         * Dereferences versionTag, so it must not be null; both the timestamp and the version
         * number come from that same tag.
         */
        public static CobuildTags fromVersionTag(boolean createdByCobuild, VersionTag versionTag, String conversationId, String runId) {
            return new CobuildTags(createdByCobuild, versionTag.getLastModifiedOn(), conversationId, runId, versionTag.versionNumber);
        }

        /** Tags of an object that Cobuild creates now, before it has any version number. */
        public static CobuildTags createdNow(String conversationId, String runId) {
            // The constructor takes a primitive long, so 0 is passed first and then replaced by
            // null because no version exists yet.
            CobuildTags tags = new CobuildTags(true, System.currentTimeMillis(), conversationId, runId, 0);
            tags.lastEditVersionNumber = null;
            return tags;
        }

        /**
         * The long parameter is boxed, so only createdNow leaves lastEditVersionNumber null.
         */
        public CobuildTags(boolean createdByCobuild, long lastModifiedOn, String conversationId, String runId, long lastEditVersionNumber) {
            this.createdByCobuild = createdByCobuild;
            this.lastEditTimestamp = lastModifiedOn;
            this.conversationId = conversationId;
            this.runId = runId;
            this.lastEditVersionNumber = lastEditVersionNumber;
        }
    }

    public static class TaggableObjectFilter {
        public TaggableType taggableType;
        public String projectKey;
        public String workspaceKey;
    }

    public static class TaggableObjectMetadata {
        public List<String> tags;
        public String shortDesc;
        public String description;
        public JsonObject customFields = new JsonObject();
    }

    @Autowired
    private UsersService usersService;

    /**
     * Autowires this instance through SpringUtils at construction; setEditionInfoFromTags relies
     * on usersService being set this way.
     */
    public TaggableObjectsService() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Always call first, potentially throwing.
     * Should run prior to callers' specific handler
     */
    public void handleCreate(TaggableObject to) {
        // The id is checked first, so an invalid id throws before any tag is written onto the
        // object.
        checkObjectId(to);
        handleCreationVersionTagOnObjectCreation(to);
    }

    private void handleCreationVersionTagOnObjectCreation(TaggableObject to) {
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        to.creationTag = new VersionTag(authCtx.getIdentifier());
        // A deep copy keeps the two tags as separate objects, so a later change to one cannot
        // alter the other.
        to.versionTag = JSON.deepCopy(to.creationTag);
        // Must come after versionTag is set, because in a Cobuild context updatedCobuildTags reads
        // object.versionTag.
        to.cobuildTags = updatedCobuildTags(authCtx, to, true, null);
    }

    /**
     * Always call first, potentially throwing.<br/>
     * Should run prior to callers' specific handler
     */
    public void handleUpdate(TaggableObject to, @Nullable TaggableObject preExisting) {
        if (preExisting == null) {
            // Transparently convert a wrongful #update call to #create if needed
            handleCreate(to);
            return;
        }

        // Objects.equal is null-safe; an unchanged id is accepted as is, even if it would fail
        // checkObjectId now.
        if (!Objects.equal(to.getId(), preExisting.getId())) {
            checkObjectId(to);
        }

        handleCreationVersionTagOnObjectUpdate(to, preExisting);
    }

    /**
     * Sets the creation and version tags as for a creation when preExisting is null, else as for
     * an update. The id is not checked.
     */
    public void handleCreationVersionTagOnObjectUpdateNullAllowed(TaggableObject to, @Nullable TaggableObject preExisting) {
        // Unlike handleCreate and handleUpdate, neither branch validates the id.
        if (preExisting == null) {
            handleCreationVersionTagOnObjectCreation(to);
        } else {
            handleCreationVersionTagOnObjectUpdate(to, preExisting);
        }
    }

    private void handleCreationVersionTagOnObjectUpdate(TaggableObject to, TaggableObject preExisting) {
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        // The creation tag always comes from the stored object, so any creationTag the incoming
        // object carried is discarded.
        to.creationTag = JSON.deepCopy(preExisting.creationTag);
        // The new version is derived from the stored tag, not the incoming one, with the current
        // user as author.
        to.versionTag = VersionTag.increment(preExisting.versionTag, authCtx.getIdentifier());
        // Runs after versionTag is set; passing false means createdByCobuild stays true only if
        // the stored tags already had it.
        to.cobuildTags = updatedCobuildTags(authCtx, to, false, preExisting.cobuildTags);
    }

    /**
     * Throws IllegalArgumentException for a null, empty or whitespace-only id, and for any id
     * containing a dot. For example, my_ds passes and my.ds fails, with the type's human-readable
     * name in the message.
     */
    public static void checkObjectId(final TaggableObject object) {
        String id = object.getId();

        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("Taggable objects must have an id");
        }
        if (id.contains(".")) {
            // Ids are joined with dots into full ids (see getFullId), so a dot in an id would be ambiguous
            throw new IllegalArgumentException(
                    "Invalid %s id '%s': dots ('.') are not allowed.".formatted(object.getTaggableType().toHumanReadableString(), id)
            );
        }

    }

    /**
     * In a Cobuild context, new tags record the current version. Example: Cobuild updating an
     * object a user created, with existingTags null, gives createdByCobuild false. Outside
     * Cobuild, the previous tags are copied unchanged, so their timestamp, run and version still
     * describe the last Cobuild edit.
     */
    private static CobuildTags updatedCobuildTags(AuthCtx authCtx, TaggableObject object, boolean isCreation, @Nullable CobuildTags existingTags) {
        if (authCtx.aiAssistantContext instanceof AuthCtx.CobuildContext context) {
            assert object.versionTag != null;
            boolean createdByCobuild = isCreation || (existingTags != null && existingTags.createdByCobuild);
            return CobuildTags.fromVersionTag(createdByCobuild, object.versionTag, context.conversationId(), context.runId());
        } else {
            // Return a copy of existing cobuild tags or null if none
            return JSON.deepCopy(existingTags);
        }
    }

    /**
     * Fills the list item's modified and created fields from the object's tags. A missing tag
     * leaves its fields at their defaults (null and 0). Any exception, such as one from a user
     * lookup, is logged at warn level and swallowed, and fields set before the failure keep their
     * values.
     */
    public void setEditionInfoFromTags(TaggableObject object, TaggableListItem head) {
        try {
            if (object.versionTag != null) {
                head.lastModifiedBy = usersService.getPublicUser(object.versionTag.getLastAuthor());
                head.lastModifiedOn = object.versionTag.getLastModifiedOn();
            } else if(logger.isTraceEnabled()){
                logger.trace(object.getTaggableType() + " " + object.getFullId() + " has no version tag");
            }
            if (object.creationTag != null) {
                head.createdBy = usersService.getPublicUser(object.creationTag.getLastAuthor());
                head.createdOn = object.creationTag.getLastModifiedOn();
            } else if(logger.isTraceEnabled()){
                logger.trace(object.getTaggableType() + " " + object.getFullId() + " has no creation tag");
            }
        } catch (Exception e) {
            logger.warn("Failed to get edition info", e);
        }

    }

    public static class TaggableObjectSummary {
        public TaggableObject object;
        public Interest interest;
        public TimelineWithVersioning timeline;
    }

    public static class TaggableObjectSaveInfo {
        public String commitMessage;
        public boolean summaryOnly;

        /**
         * Null or blank input gives an instance with a null commitMessage and summaryOnly false;
         * anything else is parsed as JSON.
         */
        public static TaggableObjectSaveInfo parse(String saveInfo) {
            if (StringUtils.isBlank(saveInfo)) {
                return new TaggableObjectSaveInfo();
            }
            return JSON.parseDefault(saveInfo, TaggableObjectSaveInfo.class);
        }
    }

    public static abstract class TaggableListItem {
        public final String projectKey;
        public final String id;
        public final String name;
        public final List<String> tags;
        public final String shortDesc;
        public PublicUser lastModifiedBy;
        public long lastModifiedOn;

        public PublicUser createdBy;
        public long createdOn;

        public Interest interest;

        public TaggableListItem(TaggableObject object) {
            this.projectKey = object.getProjectKey();
            this.id = object.getId();
            // A null, empty or whitespace-only display name falls back to Untitled.
            if (StringUtils.isNotBlank(object.getDisplayName())) {
                this.name = object.getDisplayName();
            } else {
                this.name = "Untitled";
            }
            // The tags list is shared with the object, not copied.
            this.tags = object.tags;
            this.shortDesc = object.shortDesc;
        }

        public abstract TaggableType getTaggableType();
    }

    public static class FilteredTaggableItems <T extends TaggableListItem> {
        public List<T> items = new ArrayList<>();
        public int filteredOut;
    }

    @UIModel
    public static class TaggableObjectRefWithName extends TaggableObjectRef {
        public final String displayName;

        public TaggableObjectRefWithName(String projectKey, TaggableType type, String id, String displayName) {
            super(projectKey, type, id);
            this.displayName = displayName;
        }

        /**
         * Unlike the other constructor, this one keeps the source ref's workspaceKey.
         */
        public TaggableObjectRefWithName(TaggableObjectRef tor, String displayName) {
            super(tor.projectKey, tor.type, tor.id, tor.workspaceKey);
            this.displayName = displayName;
        }
    }

    @UIModel
    public static class TaggableObjectRef {
        public final String projectKey;
        public final TaggableType type;
        public final String id;
        public final @Nullable String workspaceKey;

        /**
         * Every other constructor delegates here, passing null as workspaceKey when none is given.
         */
        public TaggableObjectRef(String projectKey, TaggableType type, String id, String workspaceKey) {
            this.projectKey = projectKey;
            this.type = type;
            this.id = id;
            this.workspaceKey = workspaceKey;
        }

        public TaggableObjectRef(String projectKey, TaggableType type, String id) {
            this(projectKey, type, id, null);
        }

        public TaggableObjectRef(TaggableObject obj, String workspaceKey) {
            this(obj.getProjectKey(), obj.getTaggableType(), obj.getId(), workspaceKey);
        }

        public TaggableObjectRef(TaggableObject obj) {
            this(obj, null);
        }

        public TaggableObjectRef(TaggableListItem obj, String workspaceKey) {
            this(obj.projectKey, obj.getTaggableType(), obj.id, workspaceKey);
        }

        public TaggableObjectRef(TaggableListItem obj) {
            this(obj, null);
        }

        public TaggableObjectRef(TaggableObjectRef objRef, String workspaceKey) {
            this(objRef.projectKey, objRef.type, objRef.id, workspaceKey);
        }

        @Override
        public String toString() {
            return "{" +
                    "projectKey:" + projectKey +
                    ", workspaceKey:" + workspaceKey +
                    ", type:" + type +
                    ", id:" + id + "}";
        }

        /**
         * For a non-project type with id d1, project P1 and workspace W, gives the type's readable
         * name, then d1 from project P1 in workspace W. A project ref with key P1 and no workspace
         * gives project P1.
         */
        public String toPrettyString() {
            StringBuilder s = new StringBuilder();
            if (type != TaggableType.PROJECT) {
                s.append(type.toHumanReadableString());
                if (StringUtils.isNotBlank(id)) {
                    s.append(" ").append(id);
                }
            }
            if (StringUtils.isNotBlank(projectKey)) {
                // The word from is added only after a type part, so a project ref does not begin
                // with it.
                if (!s.isEmpty()) {
                    s.append(" from ");
                }
                s.append("project ").append(projectKey);
            }
            if (StringUtils.isNotBlank(workspaceKey)) {
                s.append(" in workspace ").append(workspaceKey);
            }
            return s.toString();
        }

        public AnyLoc getLoc() {
            // Only projectKey and id go into the location; type and workspace are dropped.
            return new AnyLoc(projectKey, id);
        }

        public TaggableType getType() {
            return type;
        }

        @Override
        public int hashCode() {
            // Blank workspace keys are considered equal in equals(), so they must hash alike
            return Objects.hashCode(id, projectKey, type, StringUtils.isBlank(workspaceKey) ? null : workspaceKey);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TaggableObjectRef)) {
                return false;
            }
            TaggableObjectRef other = (TaggableObjectRef) obj;
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            if (projectKey == null) {
                if (other.projectKey != null) {
                    return false;
                }
            } else if (!projectKey.equals(other.projectKey)) {
                return false;
            }
            // A non-blank workspace key must match exactly, so W and " W" differ.
            if (StringUtils.isBlank(workspaceKey)) {
                if (StringUtils.isNotBlank(other.workspaceKey)) {
                    return false;
                }
            } else if (!workspaceKey.equals(other.workspaceKey)) {
                return false;
            }
            return type == other.type;
        }
    }
}
