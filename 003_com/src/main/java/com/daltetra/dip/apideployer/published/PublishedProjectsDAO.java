/*
 * Keeps published projects under project-deployer/projects, one JSON file per id, named "project"
 * in log and error messages.
 */
package com.daltetra.dip.apideployer.published;

import org.springframework.stereotype.Service;

@Service
public class PublishedProjectsDAO extends FileBasedPublishedItemsDAO {
    public static final String PUBLISHED_PROJECTS = "projects";

    @Override
    public String getType() {
        return "project";
    }

    @Override
    public String getDeployerDirectoryString() {
        return "project-deployer";
    }

    @Override
    public String getTypeSubdirectoryString() {
        return PUBLISHED_PROJECTS;
    }
}
