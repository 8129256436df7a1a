/*
 * Resolves a project's git commit mode from its params.json file, defaulting to AUTO when that
 * file is absent, and keeps one cached JSON reader per project key.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.util.CachedJSONFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ProjectCommitModeService implements IProjectCommitModeService {
    Map<String, CachedJSONFile<SerializedProject>> map = new HashMap<>();
    
    @Override
    public synchronized ProjectCommitMode getForProject(String pkey) throws IOException {
        File f = ApplicationConfigurator.getFile("config", "projects", pkey, "params.json");
        if (!f.isFile()) {
            return ProjectCommitMode.AUTO;
        }
        
        CachedJSONFile<SerializedProject> jsonFile = map.get(pkey);
        if (jsonFile == null) {
            jsonFile = new CachedJSONFile<SerializedProject>(f, SerializedProject.class);
            map.put(pkey, jsonFile);
        }
        return jsonFile.getUnsafe().settings.gitCommitMode;
    }
    
    /**
     * Drops the cached reader so the next lookup for this key builds a new one from the file.
     */
    public synchronized void clearCache(String pkey) {
        map.remove(pkey);
    }

}
