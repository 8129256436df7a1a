// Stand-in for the GeoTools class ContentEntry, which is not served by the registries of this build (see the class comment).
package org.geotools.data.store;

import org.opengis.feature.type.Name;

/**
 * Stand-in for the GeoTools class ContentEntry, which is not served by the registries of this
 * build: one feature type of a content data store, with the state its sources share.
 */
public class ContentEntry {
    private final ContentDataStore dataStore;
    private final Name name;
    private final ContentState state;

    public ContentEntry(ContentDataStore dataStore, Name name) {
        this.dataStore = dataStore;
        this.name = name;
        this.state = new ContentState(this);
    }

    public Name getName() {
        return name;
    }

    public ContentDataStore getDataStore() {
        return dataStore;
    }

    ContentState getState() {
        return state;
    }
}
