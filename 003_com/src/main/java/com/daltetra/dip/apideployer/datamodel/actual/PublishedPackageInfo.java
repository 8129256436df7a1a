/*
 * Base record of one published version: its version id, publication time and author, and design
 * node info. PolyJSON maps API_SERVICE and PROJECT to the two subclasses, and getSMVersion matches
 * packages through getId.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
    @Mapping(type = "API_SERVICE", value = PublishedApiServicePackageInfo.class),
    @Mapping(type = "PROJECT", value = PublishedProjectBundleInfo.class)
})
public abstract class PublishedPackageInfo {

    /** Version ID of the published version of the item */
    public String id;
    public long publishedOn;
    public String publishedBy;

    public DesignNodeInfo designNodeInfo;

    public String getId() {
        return this.id;
    }


}
