/*
 * Exposes a stream of spilled rows to GeoTools as features of a single feature type. The data
 * store holds the column list, the column factory, the row stream and a map of built features. The
 * feature source derives the feature type from those columns and hands out readers over the data
 * store's state. Each reader pulls rows one at a time and turns each row into a feature whose
 * attributes follow the column list. Each feature is also recorded in the data store's map under
 * its row number.
 */
package com.daltetra.dip.dataflow.exec.geojoin.geotools;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.geotools.data.FeatureReader;
import org.geotools.data.Query;
import org.geotools.data.store.ContentState;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class RowFactoryFeatureReader implements FeatureReader<SimpleFeatureType, SimpleFeature> {

    private static final DKULogger logger  = DKULogger.getLogger("dku.recipes.geojoin.geotools");

    private final RowInputStreamDataStore dataStore;

    protected ContentState state;    

    /**
     * Lookahead slot: filled by hasNext and emptied by next, so a row peeked at by hasNext is not
     * lost or read twice.
     */
    private SimpleFeature next;
    /**
     * One builder is reused for every row, because buildFeature resets its attribute values after
     * each feature.
     */
    protected SimpleFeatureBuilder builder; 
    
    public RowFactoryFeatureReader(ContentState state, Query query) {
        this.state = state;
        this.dataStore = (RowInputStreamDataStore) state.getEntry().getDataStore();
        builder = new SimpleFeatureBuilder(state.getFeatureType());
    }
    
    public SimpleFeatureType getFeatureType() {
        return state.getFeatureType();
    }    
    
    /**
     * Returns the feature buffered by hasNext and clears the slot; otherwise it reads a fresh row
     * directly, which gives null once the stream is exhausted.
     */
    @Override
    public SimpleFeature next() throws IOException, IllegalArgumentException,
            NoSuchElementException  {
        if (next != null) {
            SimpleFeature ret = next;
            next = null;
            return ret;
        } else {
            return readFeature();
        }
    }
    
    SimpleFeature readFeature() {
        // The value is converted by toGeometry, and the result becomes a Geometry attribute,
        // matching the type declared for geometry columns.
        GeometryMeaning geometryMeaning = new GeometryMeaning();
        NumberedRow r = null;
        try {
            // Exhaustion ends the stream. Other failures are logged and rethrown, so they are not
            // taken for the end of it.
            r = dataStore.rowInputStream.next();
        } catch (NoSuchElementException e) {
            logger.errorV(e, "Not found datastore element");
            return null;
        } catch (Exception e) {
            logger.errorV(e, "Failed to read input stream");
            throw new RuntimeException("Failed to read input stream", e);
        }
        
        if (r == null) {
            return null;
        }

        for (SchemaColumn col : dataStore.columns) {
            String colName = col.getName();
            // The column factory resolves the name to the column handle used to index the row, so
            // a value is looked up by name rather than by position.
            String originalValue = r.row.get(dataStore.cf.column(colName));
            if (originalValue == null) {
                builder.set(colName, null);
            } else if (col.getType() == Type.GEOMETRY || col.getType() == Type.GEOPOINT) {
                builder.set(colName, geometryMeaning.toGeometry(originalValue));
            } else {
                builder.set(colName, originalValue);
            }

        }
        
        // The row number becomes the feature id as text, so row 42 yields a feature with id "42".
        SimpleFeature feature = builder.buildFeature(String.valueOf(r.number));
        
        // Records the feature under its row number so that the data store's map can find it again
        // by that number.
        dataStore.featuresById.put(r.number, feature);
        
        return feature;
    }
     
    /**
     * Reads ahead at most one row, so repeated calls without next do not consume further rows.
     */
    public boolean hasNext() throws IOException {
        if(next == null) {
            next = readFeature();
        }
        return next != null;
    } 
    
    /**
     * Does nothing, so the row stream held by the data store is not closed here.
     */
    public void close() throws IOException  {}
}
