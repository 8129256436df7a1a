/*
 * Wraps the export options, which start as a fresh default instance.
 */
package com.daltetra.dip.projects.importexport.model;

public class BundleExporterSettings {
    public ProjectExportOptions exportOptions = new ProjectExportOptions();
}
