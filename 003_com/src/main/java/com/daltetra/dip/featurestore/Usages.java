/*
 * Carries a list of projects, each with access and config-read flags, plus a count of usages in
 * non-accessible projects. It has no behavior of its own.
 */
package com.daltetra.dip.featurestore;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class Usages {
    public List<Project> projectsWithAccess;
    public int usagesInNonAccessibleProjects;

    @UIModel
    public static class Project {
        public String projectKey;
        public String projectName;
        public boolean canAccess;
        public boolean canReadConf;

        public Project(String projectKey, String projectName, boolean canAccess, boolean canReadConf) {
            this.projectKey = projectKey;
            this.projectName = projectName;
            this.canAccess = canAccess;
            this.canReadConf = canReadConf;
        }
    }
}
