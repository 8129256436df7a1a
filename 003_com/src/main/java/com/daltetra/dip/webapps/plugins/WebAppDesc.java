/*
 * Mutable descriptor of a web app: id, base type, long description and metadata.
 */
package com.daltetra.dip.webapps.plugins;

import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.utils.JSON;

public class WebAppDesc {
    /**
     * Only the constructor sets id.
     */
    @JSON.FileTransient
    public String id;
    public String baseType;
    public String longDescription;
    public DkuComponentMetadataWithCategory meta;

    public WebAppDesc(String id, DkuComponentMetadataWithCategory meta) {
        this.id = id;
        this.meta = meta;
    }

    /**
     * Returns this same instance, so it can be chained after the constructor.
     */
    public WebAppDesc withLongDescription(String longDescription) {
        this.longDescription = longDescription;
        return this;
    }
}
