/*
 * Published item kind for a project, which also carries basic image information.
 */
package com.daltetra.dip.apideployer.datamodel.config;

public class PublishedProject extends PublishedItem {
    public BasicImageInfo basicImageInfo;
}
