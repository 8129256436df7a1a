/*
 * Identifies a design node by id and URL, with a project key.
 */
package com.daltetra.dip.apideployer.datamodel.config;

public class DesignNodeInfo {
    public String projectKey;
    public String nodeId;
    public String url;
}
