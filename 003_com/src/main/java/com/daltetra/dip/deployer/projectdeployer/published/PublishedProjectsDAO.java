/*
 * Supplies the project-specific names that the inherited file-based DAO uses to store published
 * projects: the item type "project", the "project-deployer" directory and the "projects"
 * subdirectory.
 */
package com.daltetra.dip.deployer.projectdeployer.published;

import com.daltetra.dip.deployer.common.published.FileBasedPublishedItemsDAO;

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
