/*
 * Keeps projects in an in-memory map keyed by project key. save stores the caller's own instance
 * and replaces any project with the same key.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ManualProjectsDAO extends ProjectsDAO {
    Map<String, SerializedProject> projects = new HashMap<>();

    @Override
    public boolean projectExists(String projectKey) throws IOException {
        return projects.containsKey(projectKey);
    }

    @Override
    public List<String> listProjectKeys() throws IOException {
        return new ArrayList<>(projects.keySet());
    }

    @Override
    public void save(SerializedProject project) throws IOException {
        projects.put(project.projectKey, project);
    }

    @Override
    protected SerializedProject getOrNull(String projectKey, boolean unsafe) throws IOException {
        // Unsafe returns the stored instance itself; otherwise a deep copy is returned.
        SerializedProject project = projects.get(projectKey);
        // A missing key gives null in both modes.
        if (project == null || unsafe) return project;
        return JSON.deepCopy(project);
    }

    @Override
    protected SerializedProject getOrNull_NoTag(String projectKey, boolean unsafe) throws IOException {
        return getOrNull(projectKey, unsafe);
    }

    @Override
    public List<SerializedProject> listAllUnsafe() throws IOException {
        // The unsafe listing returns the stored instances in a fresh list. listAll below deep
        // copies each one, so callers cannot alter the stored projects.
        return new ArrayList<>(projects.values());
    }

    @Override
    public List<SerializedProject> listAll() throws IOException {
        return projects.values().stream().map(JSON::deepCopy).collect(Collectors.toList());
    }
}
