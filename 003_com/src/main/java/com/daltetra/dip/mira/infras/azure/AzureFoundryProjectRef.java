/*
 * Holds the subscription, resource group, account and project names that locate a Foundry project,
 * and trims the project name to its last path segment when the record is built.
 */
package com.daltetra.dip.mira.infras.azure;

public record AzureFoundryProjectRef(String subscriptionId, String resourceGroupName, String resourceFoundryName,
                                     String projectName) {
    public AzureFoundryProjectRef(String subscriptionId, String resourceGroupName, String resourceFoundryName,
                                  String projectName) {
        this.subscriptionId = subscriptionId;
        this.resourceGroupName = resourceGroupName;
        this.resourceFoundryName = resourceFoundryName;
        this.projectName = normalizeProjectName(projectName);
    }

    /**
     * Keeps the text after the last slash only when something follows it. For example,
     * "acct/projects/p1" becomes "p1", while "p1/" and "p1" come back unchanged.
     */
    public static String normalizeProjectName(String projectName) {
        int lastSlash = projectName.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < projectName.length() - 1) {
            projectName = projectName.substring(lastSlash + 1);
        }
        return projectName;
    }
}
