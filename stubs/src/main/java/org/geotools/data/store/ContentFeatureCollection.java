// Stand-in for the GeoTools class ContentFeatureCollection, which is not served by the registries of this build (see the class comment).
package org.geotools.data.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

import org.geotools.data.FeatureReader;
import org.geotools.data.Query;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Stand-in for the GeoTools class ContentFeatureCollection, which is not served by the registries
 * of this build: each features() call opens a new reader of the source and closes it with the
 * iterator; read failures surface as UncheckedIOException.
 */
public class ContentFeatureCollection implements SimpleFeatureCollection {
    private final ContentFeatureSource source;
    private final Query query;

    protected ContentFeatureCollection(ContentFeatureSource source, Query query) {
        this.source = source;
        this.query = query;
    }

    @Override
    public SimpleFeatureIterator features() {
        final FeatureReader<SimpleFeatureType, SimpleFeature> reader;
        try {
            reader = source.getReader(query);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new SimpleFeatureIterator() {
            @Override
            public boolean hasNext() {
                try {
                    return reader.hasNext();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public SimpleFeature next() throws NoSuchElementException {
                try {
                    return reader.next();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void close() {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
