/*
 * Provides a GeoTools data store over a spilled row stream with a single feature type.
 * createTypeNames and getFeatureSource both use TYPE_NAME, so the one entry is always that type.
 * The feature source and its readers reach back into the package-visible fields for the columns,
 * the column factory and the stream. featuresById is filled as rows are read.
 */
package com.daltetra.dip.dataflow.exec.geojoin.geotools;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.geojoin.SpillableIndexableDataSource;
import com.daltetra.dip.datalayer.ColumnFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.Query;
import org.geotools.data.store.ContentDataStore;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.NameImpl;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.Name;

public class RowInputStreamDataStore extends ContentDataStore {
    public static final String TYPE_NAME = "";
    
    final List<SchemaColumn> columns;
    final ColumnFactory cf;
    final SpillableIndexableDataSource.SpilledRowInputStream rowInputStream;
    /**
     * Filled by the readers as each row is turned into a feature, keyed by row number, so it grows
     * with every row read.
     */
    public final Map<Long, SimpleFeature> featuresById = new HashMap<>();

    public RowInputStreamDataStore(List<SchemaColumn> columns, ColumnFactory cf, SpillableIndexableDataSource.SpilledRowInputStream rowInputStream) {
        this.columns = columns;
        this.cf = cf;
        this.rowInputStream = rowInputStream;
    }
    
    @Override
    protected List<Name> createTypeNames() throws IOException {
        return Collections.singletonList((Name) new NameImpl(TYPE_NAME));
    }

    @Override
    protected ContentFeatureSource createFeatureSource(ContentEntry entry) throws IOException {
        // The source is created with Query.ALL, so no filter or attribute subset applies to it.
        return new RowFactoryFeatureSource(entry, Query.ALL);
    }

    /**
     * Looks up the only type name this store declares.
     */
    public ContentFeatureSource getFeatureSource() throws IOException {
        return super.getFeatureSource(TYPE_NAME);
    }
    
    
}
