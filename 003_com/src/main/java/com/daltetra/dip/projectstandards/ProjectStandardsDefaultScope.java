/*
 * Scope that fills in a fixed name and description when built.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ProjectStandardsDefaultScope extends ProjectStandardsScope {
    public static final String DEFAULT_NAME = "Default";
    public static final String DEFAULT_DESCRIPTION = "Project Standards will only run these checks if the project matches no other scope.";

    /**
     * After the parent constructor, the name and description are overwritten with the shared
     * constants.
     */
    public ProjectStandardsDefaultScope() {
        super();
        this.name = DEFAULT_NAME;
        this.description = DEFAULT_DESCRIPTION;
    }
}
