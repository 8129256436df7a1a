/*
 * Serves as the GeoTools feature source for the row-backed data store. buildFeatureType maps each
 * schema column to one attribute in column order: geometry and geopoint columns become Geometry
 * and every other column becomes String. getReaderInternal returns a RowFactoryFeatureReader built
 * on this source's state.
 */
package com.daltetra.dip.dataflow.exec.geojoin.geotools;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;

import org.geotools.data.FeatureReader;
import org.geotools.data.Query;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class RowFactoryFeatureSource extends ContentFeatureSource {

    public RowFactoryFeatureSource(ContentEntry entry, Query query) {
        super(entry, query);
    }

    @Override
    public RowInputStreamDataStore getDataStore() {
        return (RowInputStreamDataStore) super.getDataStore();
    }

    @Override
    protected ReferencedEnvelope getBoundsInternal(Query query) throws IOException {
        throw new NotImplementedException("Not implemented");
    }

    /**
     * In GeoTools, a count of -1 means the number of features is not known without reading them
     * all.
     */
    @Override
    protected int getCountInternal(Query query) throws IOException {
        return -1;
    }

    @Override
    protected FeatureReader<SimpleFeatureType, SimpleFeature> getReaderInternal(Query query) throws IOException {
        // A new reader is created on each call, and every reader pulls from the data store's one
        // row stream, so rows taken by one reader are not seen by another.
        return new RowFactoryFeatureReader(getState(), query);
    }

    @Override
    protected SimpleFeatureType buildFeatureType() throws IOException {
        final SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(entry.getName());
        builder.setCRS(DefaultGeographicCRS.WGS84);  // NB : the reference system is 4326
        for (SchemaColumn col : getDataStore().columns) {
            if (col.getType() == Type.GEOMETRY || col.getType() == Type.GEOPOINT) {
                builder.add(col.getName(), Geometry.class);
            } else {
                builder.add(col.getName(), String.class);
            }
        }
        return builder.buildFeatureType();
    }

}
