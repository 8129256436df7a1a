/*
 * Supplies the file-based published-items base class with the values specific to API services: the
 * type label "API service", the deployer directory string "api-deployer" and the type subdirectory
 * string "published-services".
 */
package com.daltetra.dip.deployer.apideployer.published;

import com.daltetra.dip.deployer.common.published.FileBasedPublishedItemsDAO;

import org.springframework.stereotype.Service;

@Service
public class PublishedAPIServicesDAO extends FileBasedPublishedItemsDAO {
    public static final String PUBLISHED_SERVICES = "published-services";

    @Override
    public String getType() {
        return "API service";
    }

    @Override
    public String getDeployerDirectoryString() {
        return "api-deployer";
    }

    @Override
    public String getTypeSubdirectoryString() {
        return PUBLISHED_SERVICES;
    }
}
