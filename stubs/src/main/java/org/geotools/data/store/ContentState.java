// Stand-in for the GeoTools class ContentState, which is not served by the registries of this build (see the class comment).
package org.geotools.data.store;

import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Stand-in for the GeoTools class ContentState, which is not served by the registries of this
 * build: what the sources of one entry share, here the feature type once it is built.
 */
public class ContentState {
    private final ContentEntry entry;
    private SimpleFeatureType featureType;

    public ContentState(ContentEntry entry) {
        this.entry = entry;
    }

    public ContentEntry getEntry() {
        return entry;
    }

    public SimpleFeatureType getFeatureType() {
        return featureType;
    }

    public void setFeatureType(SimpleFeatureType featureType) {
        this.featureType = featureType;
    }
}
