/*
 * Published item that also carries optional image display settings for the project.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;

@SuppressWarnings("unused")
public class PublishedProject extends PublishedItem {

    public BasicImageInfo basicImageInfo;
}
