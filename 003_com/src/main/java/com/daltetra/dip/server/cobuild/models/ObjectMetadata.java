/*
 * Copies a taggable object's metadata for transfer: descriptive fields, display name, authors, ISO
 * UTC dates and a version number taken from its creation and version tags. update writes back only
 * the description, short description and tags, so the audit fields and name read here are never
 * applied to the object. The tags list is assigned by reference in both directions rather than
 * copied.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKUDateUtils;

import java.util.List;

public class ObjectMetadata<T extends TaggableObjectsService.TaggableObject> {
    public Long versionNumber;
    public String createdBy;
    public String creationDate;
    public String lastModifiedBy;
    public String lastModificationDate;
    public String name;

    public String description;
    public String shortDesc;
    public List<String> tags;

    public ObjectMetadata(T object) {
        this.description = object.description;
        this.shortDesc = object.shortDesc;
        this.tags = object.tags;
        // Each tag may be null independently, and a missing tag leaves its author and date null
        // instead of failing.
        this.creationDate = object.creationTag != null ? DKUDateUtils.isoFormatUTC(object.creationTag.getLastModifiedOn()) : null;
        this.createdBy = object.creationTag != null ? object.creationTag.getLastAuthor() : null;
        this.lastModifiedBy = object.versionTag != null ? object.versionTag.getLastAuthor() : null;
        this.lastModificationDate  = object.versionTag != null ? DKUDateUtils.isoFormatUTC(object.versionTag.getLastModifiedOn()) : null;
        this.versionNumber = getVersionNumber(object.creationTag, object.versionTag);
        this.name = object.getDisplayName();
    }

    public void update(T object) {
        object.description = this.description;
        object.shortDesc = this.shortDesc;
        object.tags = this.tags;
    }

    /**
     * The version tag wins over the creation tag: a version tag numbered 7 with a creation tag
     * numbered 1 gives 7. Null is returned only when both tags are null.
     */
    private static Long getVersionNumber(VersionTag creationTag, VersionTag versionTag) {
        if (versionTag != null) {
            return versionTag.versionNumber;
        } else if (creationTag != null) {
            return creationTag.versionNumber;
        }
        return null;
    }

}
