// Stand-in for the GeoTools class SpatialIndexFeatureCollection, which is not served by the registries of this build (see the class comment).
package org.geotools.data.collection;

import java.util.ArrayList;
import java.util.List;

import org.geotools.data.memory.MemoryFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.filter.FilterFactoryImpl;
import org.geotools.filter.GeometryFilterImpl;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.expression.Literal;

/**
 * Stand-in for the GeoTools class SpatialIndexFeatureCollection, which is not served by the
 * registries of this build: reads every feature of the given collection into memory and indexes
 * the bounds of their geometry attributes in a JTS STR-tree. A filter that can only match overlapping envelopes
 * (alone or inside an AND) against a literal geometry is tested only on the features whose
 * envelope overlaps it; any other filter is tested on every feature. Matches keep read order.
 */
public class SpatialIndexFeatureCollection implements SimpleFeatureCollection {
    private final List<SimpleFeature> features = new ArrayList<>();
    private final STRtree index = new STRtree();

    public SpatialIndexFeatureCollection(SimpleFeatureCollection source) {
        try (SimpleFeatureIterator it = source.features()) {
            while (it.hasNext()) {
                SimpleFeature feature = it.next();
                Envelope bounds = new Envelope();
                for (Object value : feature.getAttributes()) {
                    if (value instanceof Geometry) {
                        bounds.expandToInclude(((Geometry) value).getEnvelopeInternal());
                    }
                }
                if (!bounds.isNull()) {
                    index.insert(bounds, features.size());
                }
                features.add(feature);
            }
        }
        index.build();
    }

    @Override
    public SimpleFeatureIterator features() {
        return MemoryFeatureCollection.of(features).features();
    }

    @Override
    public SimpleFeatureCollection subCollection(Filter filter) {
        Geometry area = indexableArea(filter);
        if (area == null) {
            return SimpleFeatureCollection.super.subCollection(filter);
        }
        List<Integer> candidates = new ArrayList<>();
        for (Object i : index.query(area.getEnvelopeInternal())) {
            candidates.add((Integer) i);
        }
        candidates.sort(null);
        List<SimpleFeature> kept = new ArrayList<>();
        for (int i : candidates) {
            if (filter.evaluate(features.get(i))) {
                kept.add(features.get(i));
            }
        }
        return MemoryFeatureCollection.of(kept);
    }

    /** The literal geometry whose envelope every match must overlap, or null. */
    private static Geometry indexableArea(Filter filter) {
        if (filter instanceof FilterFactoryImpl.And) {
            for (Filter child : ((FilterFactoryImpl.And) filter).getChildren()) {
                Geometry area = indexableArea(child);
                if (area != null) {
                    return area;
                }
            }
        } else if (filter instanceof GeometryFilterImpl && ((GeometryFilterImpl) filter).needsOverlappingEnvelopes()) {
            GeometryFilterImpl spatial = (GeometryFilterImpl) filter;
            for (Object e : new Object[] {spatial.getExpression1(), spatial.getExpression2()}) {
                if (e instanceof Literal && ((Literal) e).getValue() instanceof Geometry) {
                    return (Geometry) ((Literal) e).getValue();
                }
            }
        }
        return null;
    }
}
