// Stand-in for the GeoTools class ContentDataStore, which is not served by the registries of this build (see the class comment).
package org.geotools.data.store;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;

/**
 * Stand-in for the GeoTools class ContentDataStore, which is not served by the registries of this
 * build: a read-only data store whose subclass names its types and makes one feature source per
 * type entry.
 */
public abstract class ContentDataStore implements DataStore {
    private Map<String, ContentEntry> entries;

    protected abstract List<Name> createTypeNames() throws IOException;

    protected abstract ContentFeatureSource createFeatureSource(ContentEntry entry) throws IOException;

    @Override
    public String[] getTypeNames() throws IOException {
        return entries().keySet().toArray(new String[0]);
    }

    @Override
    public ContentFeatureSource getFeatureSource(String typeName) throws IOException {
        ContentEntry entry = entries().get(typeName);
        if (entry == null) {
            throw new IOException("No feature type named '" + typeName + "'");
        }
        return createFeatureSource(entry);
    }

    @Override
    public void createSchema(SimpleFeatureType featureType) {
        throw new UnsupportedOperationException("This data store is read-only");
    }

    @Override
    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction transaction) {
        throw new UnsupportedOperationException("This data store is read-only");
    }

    @Override
    public void dispose() {
        entries = null;
    }

    private synchronized Map<String, ContentEntry> entries() throws IOException {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            for (Name name : createTypeNames()) {
                entries.put(name.getLocalPart(), new ContentEntry(this, name));
            }
        }
        return entries;
    }
}
