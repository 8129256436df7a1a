/*
 * Mutable holder of two strings for who imported a bundle and when.
 */
package com.daltetra.dip.projects.importexport.model;

public class ImportedBundleState {
    public String importedBy;
    public String importedOn;
}
