package com.daltetra.dip.dao;

/**
 * Profiler settings shared by the programs that record JFR profiles: the size cap of one profile
 * and the JFR settings to record with ("default" or "profile").
 */
public class DkuProfilerSettings {
    public long maxSizeMB = 100;
    public String jfrConfigName = "default";
}
