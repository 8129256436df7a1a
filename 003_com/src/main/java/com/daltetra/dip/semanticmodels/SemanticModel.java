/*
 * Holds one semantic model: its name, its versions and the id of the active version. It reports
 * itself to the tagging layer as SEMANTIC_MODEL, with name as its display name. id and projectKey
 * are marked file-transient, and the DAO sets them from the lookup when a model is loaded.
 */
package com.daltetra.dip.semanticmodels;

import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class SemanticModel extends TaggableObjectsService.TaggableObject {
    @JSON.FileTransient
    public String id;
    @JSON.FileTransient
    public String projectKey;
    public String name;
    public String activeVersionId;
    /**
     * Starts as an empty list so that a new model can be searched before any version is added.
     */
    public List<SemanticModelVersion> versions = new ArrayList<SemanticModelVersion>();

    /**
     * Scans versions in order and returns the first whose id equals versionId, or null if none
     * does. Every listed version needs a non-null id, or the comparison throws.
     */
    public SemanticModelVersion getVersionByIdOrNull(String versionId) {
        for (SemanticModelVersion version : versions) {
            if (version.id.equals(versionId)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Does the same lookup, but a missing version raises IllegalArgumentException naming the id
     * instead of returning null.
     */
    public SemanticModelVersion getVersionByIdMand(String versionId) {
        SemanticModelVersion version = getVersionByIdOrNull(versionId);
        if (version == null) {
            throw new IllegalArgumentException("No version with id " + versionId);
        }
        return version;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SEMANTIC_MODEL;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public static class SemanticModelListItem extends TaggableObjectsService.TaggableListItem {
        public SemanticModelListItem(SemanticModel semanticModel) {
            super(semanticModel);
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.SEMANTIC_MODEL;
        }
    }
}
