/*
 * Starts and stops a Java Flight Recorder recording of this JVM. setConfiguration stores the
 * folder, size cap and settings name; setEnabled(true) starts a recording from them, and
 * setEnabled(false) dumps it to a timestamped .jfr file and closes it. Both methods are
 * synchronized on the instance, so only one caller at a time reads or changes the recording.
 */
package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

/**
 * Records the performance of this JVM with Java Flight Recorder while enabled; when disabled, the
 * recording is written as a .jfr file in the configured folder.
 */
public class DKUProfiler {
    private static final DKULogger logger = DKULogger.getLogger("dku.profiler");

    public static class ProfilerConfiguration {
        public File directory;
        public long maxSizeMB;
        /** The JFR settings to record with ("default" or "profile") */
        public String jfrConfigName;
    }

    /** A written profile */
    public static class PerformanceProfile {
        public String id;
        public long size;
        public long lastModified;

        public PerformanceProfile(File file) {
            this.id = file.getName();
            this.size = file.length();
            this.lastModified = file.lastModified();
        }
    }

    private ProfilerConfiguration configuration;
    private Recording recording;

    public synchronized void setConfiguration(ProfilerConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized void setEnabled(boolean enabled) {
        // Enabling while a recording runs, or before any configuration is set, does nothing; so
        // does disabling when nothing records.
        if (enabled && recording == null && configuration != null) {
            try {
                // A blank name falls back to the "default" JFR settings.
                String configName = StringUtils.defaultIfBlank(configuration.jfrConfigName, "default");
                recording = new Recording(Configuration.getConfiguration(configName));
                if (configuration.maxSizeMB > 0) {
                    // Megabytes to bytes: 100 gives 104857600. Zero or less leaves JFR's own
                    // limit.
                    recording.setMaxSize(configuration.maxSizeMB * 1024 * 1024);
                }
                recording.setToDisk(true);
                recording.start();
                logger.info("Started profiling with settings " + configName);
            } catch (IOException | ParseException e) {
                logger.warn("Could not start profiling", e);
                // Cleared so that a later enable tries again from scratch.
                recording = null;
            }
        } else if (!enabled && recording != null) {
            try {
                // The folder is read at dump time, so a configuration set during the recording
                // decides where it goes.
                if (!configuration.directory.isDirectory() && !configuration.directory.mkdirs()) {
                    throw new IOException("Cannot create folder " + configuration.directory);
                }
                File out = new File(configuration.directory, "profile-" + DKUtils.formatTSFileCompatible(null) + ".jfr");
                recording.dump(out.toPath());
                logger.info("Wrote profile " + out);
            } catch (IOException e) {
                logger.warn("Could not write the profile", e);
            } finally {
                // Closed and cleared even when the dump failed, so the next enable starts a new
                // recording.
                recording.close();
                recording = null;
            }
        }
    }
}
