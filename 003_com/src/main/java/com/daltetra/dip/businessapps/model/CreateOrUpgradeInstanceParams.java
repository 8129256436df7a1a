/*
 * Carries the target app, project key, name, description and run-as user for creating or upgrading
 * an instance.
 */
package com.daltetra.dip.businessapps.model;

public class CreateOrUpgradeInstanceParams {

    public String businessAppId;
    
    public String projectKey;
    public String projectName;
    public String shortDesc;
    
    public String runAsUser;
    
    public CreateOrUpgradeInstanceParams() {
    }
    
    /**
     * Leaves runAsUser null; it must be set separately.
     */
    public CreateOrUpgradeInstanceParams(String businessAppId, String projectKey, String projectName, String shortDesc) {
        this.businessAppId = businessAppId;
        this.projectKey = projectKey;
        this.projectName = projectName;
        this.shortDesc = shortDesc;
    }
}
