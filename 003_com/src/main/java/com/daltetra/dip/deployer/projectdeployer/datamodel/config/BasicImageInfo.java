/*
 * Image display settings; boxed types let each field stay null.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

public class BasicImageInfo {
    public String imgColor;
    public Integer imgPattern;
    public Boolean showInitials;
}
