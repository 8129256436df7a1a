/*
 * Base of published package records, with id, publisher and source design node shared by API
 * service and project packages.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.PublishedProjectBundleInfo;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * The JSON type tag selects the concrete subclass when reading: "API_SERVICE" or "PROJECT".
 */
@PolyJSON({
    @Mapping(type = "API_SERVICE", value = PublishedApiServicePackageInfo.class),
    @Mapping(type = "PROJECT", value = PublishedProjectBundleInfo.class)
})
public abstract class PublishedPackageInfo {
    public String id;
    public long publishedOn;
    public String publishedBy;
    public DesignNodeInfo designNodeInfo;
}
