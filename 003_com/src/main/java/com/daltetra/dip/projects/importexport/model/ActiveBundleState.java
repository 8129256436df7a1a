/*
 * Mutable holder of a bundle id and two strings for who activated it and when.
 */
package com.daltetra.dip.projects.importexport.model;

public class ActiveBundleState {
    public String bundleId;
    public String activatedBy;
    public String activatedOn;    
}
