/*
 * Describes a design node by project key, node id, URL and an install id that may be null.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class DesignNodeInfo {

    public String projectKey;
    public @Nullable String installId;
    public String nodeId;
    public String url;
}
