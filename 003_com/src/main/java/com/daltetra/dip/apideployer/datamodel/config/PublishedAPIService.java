/*
 * Published item kind for an API service, with no fields beyond the base.
 */
package com.daltetra.dip.apideployer.datamodel.config;

public class PublishedAPIService extends PublishedItem {

}
