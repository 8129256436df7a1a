/*
 * Marks a published item as an API service without adding members.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;

public class PublishedAPIService extends PublishedItem {
}
