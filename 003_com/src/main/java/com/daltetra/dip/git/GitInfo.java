/*
 * Holds a project's Git origin project key and branch; the project key field carries the
 * JSON.FileTransient marker.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.utils.JSON;

public class GitInfo {
    public String originProjectKey;
    public String branch;

    @JSON.FileTransient
    public String projectKey;

    public GitInfo(String projectKey, String originProjectKey, String branch) {
        this.projectKey = projectKey;
        this.originProjectKey = originProjectKey;
        this.branch = branch;
    }
}
