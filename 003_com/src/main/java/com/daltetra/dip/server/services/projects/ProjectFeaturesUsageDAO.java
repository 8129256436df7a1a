package com.daltetra.dip.server.services.projects;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Stores the features usage of each project as features-usage/PROJECTKEY.json in the data
 * directory. These files are derived data, outside of the versioned configuration.
 */
@Service
public class ProjectFeaturesUsageDAO {
    private File getFile(String projectKey) {
        return ApplicationConfigurator.getFile("features-usage", projectKey + ".json");
    }

    /**
     * A project with no stored usage gets an empty one.
     */
    public ProjectFeaturesUsage get(String projectKey) throws IOException {
        File f = getFile(projectKey);
        if (!f.isFile()) {
            return new ProjectFeaturesUsage(projectKey);
        }
        return JSON.parseFile(f, ProjectFeaturesUsage.class);
    }

    public synchronized void save(ProjectFeaturesUsage usage) throws IOException {
        File f = getFile(usage.projectKey);
        f.getParentFile().mkdirs();
        JSON.prettyToFile(usage, f);
    }
}
