/*
 * Holds image display settings; boxed fields default to null when unset.
 */
package com.daltetra.dip.apideployer.datamodel.config;

public class BasicImageInfo {
    public String imgColor;
    public Integer imgPattern;
    public Boolean showInitials;
}
