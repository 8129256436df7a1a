/*
 * Computes a percentile per location by keeping every raw double in doubleStore and finding the
 * statistic only at the end. While values arrive, data[loc] holds a placeholder. If no flush
 * happened, onEnd turns each stored list into its percentile. Otherwise readValues replays the
 * lists to a visitor, which gathers them into doubleValues and computes the result in endRead.
 * Non-numeric input throws NotImplementedException.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.utils.NotImplementedException;

import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class PercentilesAggregatorImpl extends FlushableAggregatorImpl<TDoubleArrayList, ArrayList<String>> {
    Aggregation aggregation;

    public PercentilesAggregatorImpl(Aggregation aggregation, double[] data, long[] nonNullCounts, String column, int passNumber) {
        super(data, nonNullCounts, column, passNumber);
        this.aggregation = aggregation;
    }

    public PercentilesAggregatorImpl(Aggregation aggregation, double[] data, long[] nonNullCounts, String column) {
        super(data, nonNullCounts, column);
        this.aggregation = aggregation;
    }

    @Override
    public boolean handle(double value, int loc, boolean incrementNonNullCount) throws IOException {
        // A value is stored only if the base handler accepts it.
        boolean handled = super.handle(value, loc, incrementNonNullCount);
        if (handled) {
            TDoubleArrayList tDoubleArray = doubleStore.computeIfAbsent(loc, x -> new TDoubleArrayList());
            tDoubleArray.add(value);
            // The 1 stays in data[loc] until onEnd or endRead overwrites it with the percentile.
            data[loc] = 1;
        }
        return handled;
    }

    @Override
    public boolean handle(double value, int loc) throws IOException {
        return handle(value, loc, true);
    }

    @Override
    public boolean handle(Object value, int loc, boolean incrementNonNullCount) throws IOException {
        throw new NotImplementedException("Cannot compute percentiles on non numeric values");
    }

    @Override
    public boolean handle(Object value, int loc) throws IOException {
        return handle(value, loc, true);
    }

    @Override
    public void onEnd(boolean storeLocation) throws IOException {
        // Base end handling runs first, and the percentile overwrite comes after it.
        super.onEnd(storeLocation);
        /*
            Without a flush, endRead is never called, so the percentiles are computed here
         */
        if (!hasBeenFlushed()) {
            // Only locations that received values are recomputed. Others keep whatever data
            // already holds.
            doubleStore.forEach((key, value) -> data[key] = computePercentile(value));
        }
    }

    @Override
    public void readValues(int loc, FlushableAggregator.Visitor visitor) throws IOException {
        // With no stored doubles, the base reading is used. If other locations have values but
        // this one has none, the method returns before beginRead, so the visitor sees nothing for
        // it.
        if (doubleStore != null && !doubleStore.isEmpty()) {
            TDoubleArrayList values = doubleStore.get(loc);
            if (values == null) return;
            visitor.beginRead(loc, values.size());
            TDoubleIterator iterator = values.iterator();
            while (iterator.hasNext()) {
                visitor.handleDouble(iterator.next());
            }
            visitor.endRead(loc);
        } else {
            super.readValues(loc, visitor);
        }
    }

    @Override
    public void handleString(String value) {
        throw new NotImplementedException("Cannot compute percentiles on non numeric values");
    }

    @Override
    public void handleDouble(double value) {
        // The list is created on the first double, and any string buffer is dropped at that point.
        if (doubleValues == null) {
            doubleValues = new TDoubleArrayList();
            stringValues = null;
        }
        doubleValues.add(value);
    }

    @Override
    public void endRead(int location) {
        if (doubleValues != null) {
            // If no doubles were gathered, data[location] is left unchanged.
            data[location] = computePercentile(doubleValues);
        }
    }

    private double computePercentile(TDoubleArrayList values) {
        // R_7 interpolates linearly at rank (n-1)·p/100+1 of the sorted values. For example,
        // values 1,2,3,4 at p=50 give rank 2.5, which yields 2.5.
        Percentile p = new Percentile()
                .withEstimationType(Percentile.EstimationType.R_7);

        double percentile;

        // MEDIAN always uses 50 and ignores aggregation.percentile.
        if (Aggregation.Function.MEDIAN.equals(aggregation.function)) {
            percentile = 50;
        } else {
            percentile = aggregation.percentile;
        }

        return p.evaluate(values.toArray(), percentile);
    }
}
