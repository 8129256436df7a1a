package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuProfilerSettings;
import com.daltetra.dip.dao.DkuProfilingDAO;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKUProfiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The performance profiles of the backend, written as .jfr files in the "profiles" folder of the
 * data directory, and the profiler settings of the program.
 */
public class DkuBackendProfilingService<T extends DkuProfilerSettings> {
    @Autowired
    private DkuProfilingDAO<T> profilingDAO;

    public static File getProfilesFolder() {
        return DKUApp.getFile("profiles");
    }

    /**
     * Newest first.
     */
    public List<DKUProfiler.PerformanceProfile> listProfiles() {
        List<DKUProfiler.PerformanceProfile> profiles = new ArrayList<>();
        File[] files = getProfilesFolder().listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                profiles.add(new DKUProfiler.PerformanceProfile(file));
            }
        }
        profiles.sort(Comparator.comparingLong((DKUProfiler.PerformanceProfile p) -> p.lastModified).reversed());
        return profiles;
    }

    /**
     * The id is a file name in the profiles folder; anything else, such as a path, is refused.
     */
    public File getProfileFile(String id) throws IOException {
        if (!RelFile.isValidName(id)) {
            throw new IllegalArgumentException("Invalid profile id: " + id);
        }
        File file = new File(getProfilesFolder(), id);
        if (!file.isFile()) {
            throw new IOException("Profile not found: " + id);
        }
        return file;
    }

    public void deleteProfile(String id) throws IOException {
        File file = getProfileFile(id);
        if (!file.delete()) {
            throw new IOException("Could not delete profile " + id);
        }
    }

    /**
     * Needs the current read transaction.
     */
    public T getConfig() throws IOException {
        return profilingDAO.getProfilerSettings();
    }

    /**
     * Needs the current write transaction.
     */
    public void saveConfig(T config) throws IOException {
        profilingDAO.saveProfilerSettings(config);
    }
}
