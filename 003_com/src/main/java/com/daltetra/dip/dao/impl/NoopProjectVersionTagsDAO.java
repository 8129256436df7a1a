/*
 * Supplies project version tags without any storage: get builds a new ProjectVersionTags carrying
 * the requested project key on every call, and save discards what it is given.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.ProjectVersionTags;
import com.daltetra.dip.dao.ProjectVersionTagsDAO;

import java.io.IOException;

public class NoopProjectVersionTagsDAO implements ProjectVersionTagsDAO {
    @Override
    public ProjectVersionTags get(String projectKey, boolean unsafe) throws IOException {
        return new ProjectVersionTags().withProjectKey(projectKey);
    }

    @Override
    public void save(ProjectVersionTags applicationsState) throws IOException {
    }
}
