/*
 * Holds a test bundle's id, its project key, its import and export times as strings and an active
 * flag, and is marked with @UIModel.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class TestBundleInfoDTO {
    public String bundleId;
    public String projectKey;
    public String importedOn;
    public String exportedOn;
    public boolean active;

    public TestBundleInfoDTO(String bundleId, String projectKey, String importedOn, String exportedOn, boolean active) {
        this.bundleId = bundleId;
        this.projectKey = projectKey;
        this.importedOn = importedOn;
        this.exportedOn = exportedOn;
        this.active = active;
    }
}
