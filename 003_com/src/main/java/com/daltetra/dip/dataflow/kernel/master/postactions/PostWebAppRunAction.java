/*
 * Base for actions run after a webapp run ends. It holds the project, webapp and run identifiers
 * that subclasses read in run.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.server.SpringUtils;

public abstract class PostWebAppRunAction {

    protected final String projectKey;
    protected final String webAppId;
    protected final String runId;

    public PostWebAppRunAction(String projectKey, String webAppId, String runId) {
        this.projectKey = projectKey;
        this.webAppId = webAppId;
        this.runId = runId;
        // Autowiring here lets subclasses created with new still get their @Autowired fields
        // before run.
        SpringUtils.getInstance().autowire(this);
    }


    public abstract void run() throws Exception;

}
