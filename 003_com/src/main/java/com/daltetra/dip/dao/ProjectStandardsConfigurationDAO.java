/*
 * Contract for loading and saving the project standards configuration. read is declared never to
 * return null, while getUnsafe carries no such promise.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.projectstandards.ProjectStandardsConfiguration;

import java.io.IOException;

import org.jspecify.annotations.NonNull;

public interface ProjectStandardsConfigurationDAO {

    @NonNull
    ProjectStandardsConfiguration read() throws IOException;

    ProjectStandardsConfiguration getUnsafe() throws IOException;

    void save(ProjectStandardsConfiguration configuration) throws IOException;
}
