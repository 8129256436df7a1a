/*
 * Plain holder for a name and a set of remapping settings, with the remapping preset to a fresh
 * instance.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;

public class AppTemplateSettings {
    public String name;
    public ProjectRemappingSettings remapping = new ProjectRemappingSettings();
}
