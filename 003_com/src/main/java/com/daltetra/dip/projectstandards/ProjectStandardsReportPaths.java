package com.daltetra.dip.projectstandards;

import com.daltetra.dip.DKUApp;

import java.io.File;

/** Storage utilities centralizing the paths used by the project standards reports. */
public class ProjectStandardsReportPaths {
    /**
     * Static helpers only.
     */
    private ProjectStandardsReportPaths() {
    }

    private static File baseFolder() {
        return DKUApp.getFile("project-standards");
    }

    /** Folder holding the last report of one project. */
    public static File lastReportFolder(String projectKey) {
        // Resolves to "<app dir>/project-standards/<projectKey>".
        return DKUApp.getFile(baseFolder(), projectKey);
    }

    /** Location where the last report for one project is stored. */
    public static File lastReportFile(String projectKey) {
        // Resolves to "<app dir>/project-standards/<projectKey>/report.json".
        return DKUApp.getFile(baseFolder(), projectKey, "report.json");
    }
}
