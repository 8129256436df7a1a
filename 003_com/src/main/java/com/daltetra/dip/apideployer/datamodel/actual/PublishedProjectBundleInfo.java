/*
 * Project package type, adding no fields to the shared published package data.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

public class PublishedProjectBundleInfo extends PublishedPackageInfo {
}
