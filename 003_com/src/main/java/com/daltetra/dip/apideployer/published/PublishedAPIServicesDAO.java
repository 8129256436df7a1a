/*
 * Keeps published API services under api-deployer/published-services, one JSON file per id, named
 * "API service" in log and error messages.
 */
package com.daltetra.dip.apideployer.published;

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
