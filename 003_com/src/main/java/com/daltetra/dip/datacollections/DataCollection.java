/*
 * Models a data collection: a named, coloured, permission-controlled set of items that point at
 * objects in projects, together with the metadata-completeness rules that the add helpers check.
 * It is a taggable object that belongs to no project. Instances come from creation info, from a
 * settings object (which fills in a generated id, an empty permission list and disabled checks
 * when those are missing), or from the empty constructor. Membership is tested by reference
 * through each item's refersTo, and DataCollectionSettings copies the editable fields back out,
 * with or without permissions.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DataCollection extends TaggableObjectsService.TaggableObject {
    @JSON.FileTransient
    public String id;

    public String displayName;
    public String color;
    /**
     * A HashSet, so membership depends on each item's equals and hashCode. The agent-skill item
     * compares only its reference, so adding the same skill twice with different added-on times
     * keeps the first entry; iteration order is unspecified.
     */
    public Set<AbstractDataCollectionItem> items = new HashSet<>();
    public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
    public MetadataCompletenessChecks metadataCompletenessChecks = new MetadataCompletenessChecks();
    public DataCollectionColumnsCustomization columnsCustomizationSettings = new DataCollectionColumnsCustomization();

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.DATA_COLLECTION;
    }

    /**
     * A data collection belongs to no project: the key is always null and setProjectKey ignores
     * its argument.
     */
    @Override
    public String getProjectKey() {
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {

    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getColor() {
        return color;
    }

    public UIDataCollection.MetadataInfo getMetadata() {
        // description and tags are inherited from TaggableObject rather than declared here.
        return new UIDataCollection.MetadataInfo(displayName, description, color, tags);
    }

    public UIDataCollection.MetadataCompletenessChecks getMetadataCompletenessChecks() {
        // Returns a new UI object built from the internal checks instead of the internal object
        // itself.
        return new UIDataCollection.MetadataCompletenessChecks(this.metadataCompletenessChecks);
    }

    public DataCollection() {

    }

    public DataCollection(UIDataCollection.CreationInfo creationInfo) {
        // Always generates a new id. Tags are not taken from creationInfo, and the checks and
        // permissions objects are used exactly as given.
        this.id = SecretKeyGenerator.generate(8);
        this.displayName = creationInfo.displayName;
        this.description = creationInfo.description;
        this.color = creationInfo.color;
        this.metadataCompletenessChecks = creationInfo.metadataCompletenessChecks;
        this.permissions = creationInfo.permissions;
    }

    public DataCollection(DataCollectionSettings settings) {
        // Keeps the supplied id only when it is not blank, so a null or whitespace-only id is
        // replaced by a generated one.
        this.id = (StringUtils.isNotBlank(settings.id)) ? settings.id : SecretKeyGenerator.generate(8);
        this.displayName = settings.displayName;
        this.description = settings.description;
        this.tags = settings.tags;
        this.color = settings.color;
        // A null list becomes an empty one, so the field is never null after this constructor; a
        // list that is provided is shared, not copied.
        this.permissions = (settings.permissions == null) ? new ArrayList<>() : settings.permissions;

        // Values are copied into this collection's own checks object, so later edits to the
        // settings' checks do not reach it.
        if (settings.metadataCompletenessChecks != null) {
            this.metadataCompletenessChecks.columnsDescriptionCheck = settings.metadataCompletenessChecks.columnsDescriptionCheck;
            this.metadataCompletenessChecks.longDescriptionCheck = settings.metadataCompletenessChecks.longDescriptionCheck;
        } else {
            // last chance to set value
            this.metadataCompletenessChecks.columnsDescriptionCheck = CompletenessCheckType.DISABLED;
            // The field initializer already set both checks to DISABLED; these assignments restate
            // that default.
            this.metadataCompletenessChecks.longDescriptionCheck = CompletenessCheckType.DISABLED;
        }

    }

    /**
     * Checks if this data collection contains a given item
     * @param itemRef reference to the item to check
     * @return true if the item belongs to this data collection
     */
    public boolean contains(AbstractDataCollectionItemRef itemRef) {
        // A linear scan: each call walks the items until refersTo matches one, or all of them when
        // none does.
        return items.stream().anyMatch(itemRef::refersTo);
    }

    public boolean contains(SerializedDataset sd) {
        // Datasets are identified by name, so a dataset named orders in project P matches
        // DatasetRef(P, orders).
        return contains(new AbstractDataCollectionItemRef.DatasetRef(sd.projectKey, sd.name));
    }

    /**
     * At ERROR, the agent-skill add helper rejects a skill with a blank long description; DISABLED
     * and WARNING let it through there.
     */
    public enum CompletenessCheckType {
        DISABLED,
        WARNING,
        ERROR
    }

    public static class MetadataCompletenessChecks {
        public CompletenessCheckType longDescriptionCheck;
        public CompletenessCheckType columnsDescriptionCheck;

        /**
         * Both checks default to disabled, which the settings-based constructor also falls back
         * to.
         */
        public MetadataCompletenessChecks() {
            this.longDescriptionCheck = CompletenessCheckType.DISABLED;
            this.columnsDescriptionCheck = CompletenessCheckType.DISABLED;
        }

        public MetadataCompletenessChecks(UIDataCollection.MetadataCompletenessChecks metadataCompletenessChecks) {
            this.longDescriptionCheck = metadataCompletenessChecks.longDescriptionCheck;
            this.columnsDescriptionCheck = metadataCompletenessChecks.columnsDescriptionCheck;
        }
    }

    public static class DataCollectionSettings {
        public @Nullable String id;
        public String displayName;
        public String color;
        public String description;
        public List<String> tags;
        public List<BasePermissions.PermissionItem> permissions;
        public MetadataCompletenessChecks metadataCompletenessChecks;

        @VisibleForTesting
        public DataCollectionSettings(String id, String displayName, String color, String description, List<String> tags, List<BasePermissions.PermissionItem> permissions, MetadataCompletenessChecks metadataCompletenessChecks) {
            this.id = id;
            this.displayName = displayName;
            this.color = color;
            this.description = description;
            this.tags = tags;
            this.permissions = permissions;
            this.metadataCompletenessChecks = metadataCompletenessChecks;
        }

        @VisibleForTesting
        public DataCollectionSettings(String id, String displayName, String color, String description, List<String> tags, List<BasePermissions.PermissionItem> permissions) {
            this(id, displayName, color, description, tags, permissions, new MetadataCompletenessChecks());
        }

        /**
         * Copies by reference, so tags and the checks object are shared with the collection. With
         * includePermissions false, permissions is null, and passing these settings back to
         * DataCollection(settings) gives an empty permission list.
         */
        public DataCollectionSettings(DataCollection dataCollection, boolean includePermissions) {
            this.id = dataCollection.id;
            this.displayName = dataCollection.displayName;
            this.color = dataCollection.color;
            this.description = dataCollection.description;
            this.tags = dataCollection.tags;
            this.permissions = includePermissions ? dataCollection.permissions : null;
            this.metadataCompletenessChecks = dataCollection.metadataCompletenessChecks;
        }
    }
}
