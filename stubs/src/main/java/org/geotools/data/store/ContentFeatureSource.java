// Stand-in for the GeoTools class ContentFeatureSource, which is not served by the registries of this build (see the class comment).
package org.geotools.data.store;

import java.io.IOException;

import org.geotools.data.FeatureReader;
import org.geotools.data.Query;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * Stand-in for the GeoTools class ContentFeatureSource, which is not served by the registries of
 * this build: the features of one entry, read through the readers the subclass makes; the
 * feature type is built once per entry, on first use.
 */
public abstract class ContentFeatureSource implements SimpleFeatureSource {
    protected final ContentEntry entry;
    protected final Query query;

    public ContentFeatureSource(ContentEntry entry, Query query) {
        this.entry = entry;
        this.query = query != null ? query : Query.ALL;
    }

    public ContentDataStore getDataStore() {
        return entry.getDataStore();
    }

    public ContentState getState() throws IOException {
        ContentState state = entry.getState();
        synchronized (state) {
            if (state.getFeatureType() == null) {
                state.setFeatureType(buildFeatureType());
            }
        }
        return state;
    }

    public SimpleFeatureType getSchema() throws IOException {
        return getState().getFeatureType();
    }

    @Override
    public ContentFeatureCollection getFeatures() throws IOException {
        return new ContentFeatureCollection(this, query);
    }

    @Override
    public SimpleFeatureCollection getFeatures(Filter filter) throws IOException {
        return getFeatures().subCollection(filter);
    }

    FeatureReader<SimpleFeatureType, SimpleFeature> getReader(Query q) throws IOException {
        return getReaderInternal(q);
    }

    protected abstract ReferencedEnvelope getBoundsInternal(Query query) throws IOException;

    protected abstract int getCountInternal(Query query) throws IOException;

    protected abstract FeatureReader<SimpleFeatureType, SimpleFeature> getReaderInternal(Query query) throws IOException;

    protected abstract SimpleFeatureType buildFeatureType() throws IOException;
}
