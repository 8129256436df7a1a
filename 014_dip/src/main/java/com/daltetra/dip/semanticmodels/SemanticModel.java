/*
 * Holds a taggable semantic model: its name, an ordered list of versions and the id of the active
 * one, with lookups that find a version by id. The tagging getters report the model's id, project
 * key and name, and the nested list item reports the same taggable type.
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

    /**
     * Both fields carry the file-transient marker; the tagging setters fill them in.
     */
    public @JSON.FileTransient String id;
    public @JSON.FileTransient String projectKey;

    public String name;

    public String activeVersionId;

    public List<SemanticModelVersion> versions = new ArrayList<>();

    /**
     * Scans the list in order and returns the first version whose id matches, so with duplicate
     * ids the earliest wins; returns null for an empty list or no match.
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
     * For callers that need the version to exist: a missing id raises IllegalArgumentException
     * naming that id.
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

    /**
     * The model's name serves as its display name.
     */
    @Override
    public String getDisplayName() {
        return name;
    }

    @UIModel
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
