/*
 * Declares storage for a project's version tags: a whole-project read with `get`, a per-object tag
 * lookup built on top of it, and a `save`.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.ProjectVersionTags;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

public interface ProjectVersionTagsDAO {
    ProjectVersionTags get(String projectKey, boolean unsafe) throws IOException;

    default ProjectVersionTags.ExternalizedTags getTagsForSingleObject(
        String projectKey,
        TaggableObjectsService.TaggableObject taggableObject,
        boolean unsafe
    ) throws IOException {
        // The project tags are always read with `unsafe` set to true. The tags for one object are
        // then deep-copied through JSON unless the caller also asked for `unsafe`, so a non-unsafe
        // caller gets its own copy.
        var unsafeTags = get(projectKey, true).getExternalizedTags(taggableObject);
        return unsafe ? unsafeTags : JSON.deepCopy(unsafeTags);
    }

    void save(ProjectVersionTags tags) throws IOException;
}
