/*
 * Base class for published packages, with the shared ID, publisher, publication time and design
 * node info.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * PolyJSON picks the subclass by type tag: "API_SERVICE" maps to PublishedApiServicePackageInfo
 * and "PROJECT" maps to PublishedProjectBundleInfo.
 */
@PolyJSON({
        @Mapping(type = "API_SERVICE", value = PublishedApiServicePackageInfo.class),
        @Mapping(type = "PROJECT", value = PublishedProjectBundleInfo.class),
})
public abstract class PublishedPackageInfo {
    public String id;
    public long publishedOn;
    public String publishedBy;
    public DesignNodeInfo designNodeInfo;
}
