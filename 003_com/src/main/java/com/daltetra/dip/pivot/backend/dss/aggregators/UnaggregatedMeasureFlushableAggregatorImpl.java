package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.utils.NotImplementedException;

import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TDoubleSet;
import gnu.trove.set.hash.TDoubleHashSet;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Per cell, uaData holds distinct values in descending order and uaDataCounts holds their parallel
 * occurrence counts. Subclasses define the extents.
 */
public abstract class UnaggregatedMeasureFlushableAggregatorImpl
        extends FlushableAggregatorImpl<TDoubleArrayList, ArrayList<String>> {
    public TDoubleArrayList[] uaData;
    public TIntArrayList[] uaDataCounts;
    public double[] uaDataNegativeExtents;
    public double[] uaDataPositiveExtents;
    private int maxValuesPerTensorElement;

    protected UnaggregatedMeasureFlushableAggregatorImpl(double[] data, long[] nonNullCounts, String column,
            int maxValues, int passNumber) {
        super(data, nonNullCounts, column, passNumber);
        // One slot per tensor cell; a slot stays null until computeOutputData runs for it.
        uaData = new TDoubleArrayList[data.length];
        uaDataCounts = new TIntArrayList[data.length];

        uaDataNegativeExtents = new double[data.length];
        uaDataPositiveExtents = new double[data.length];
        this.maxValuesPerTensorElement = maxValues;
    }

    protected UnaggregatedMeasureFlushableAggregatorImpl(double[] data, long[] nonNullCounts, String column,
            int maxValues) {
        super(data, nonNullCounts, column);
        uaData = new TDoubleArrayList[data.length];
        uaDataCounts = new TIntArrayList[data.length];

        uaDataNegativeExtents = new double[data.length];
        uaDataPositiveExtents = new double[data.length];
        this.maxValuesPerTensorElement = maxValues;
    }

    protected abstract void handleExtent(double value, int loc);

    /**
     * If value is double, just write it in the double store.
     */
    @Override
    public boolean handle(double value, int loc) throws IOException {
        // Values are stored only if the superclass accepted them. data[loc] is set to 1 as a
        // non-empty marker, not a sum.
        boolean handled = super.handle(value, loc);
        if (handled) {
            TDoubleArrayList tDoubleArray = doubleStore.computeIfAbsent(loc, x -> new TDoubleArrayList());
            tDoubleArray.add(value);
            data[loc] = 1;
        }
        return handled;
    }

    @Override
    public boolean handle(Object value, int loc) throws IOException {
        throw new NotImplementedException("Cannot handle unaggregated measure on non numeric values");
    }

    /**
     * Generate data stuff if tensor is not yet flushed and data are stored in
     * doubleStore
     */
    @Override
    public void onEnd(boolean storeLocation) throws IOException {
        super.onEnd(storeLocation);
        // After a flush the in-memory store is not used to compute output here.
        if (!hasBeenFlushed() && doubleStore != null) {
            doubleStore.forEach(this::computeOutputData);
        }
    }

    /**
     * Read values in the object double store if not empty.
     */
    @Override
    public void readValues(int loc, FlushableAggregator.Visitor visitor) throws IOException {
        // A cell with no stored values produces no beginRead or endRead calls at all.
        if (doubleStore != null && !doubleStore.isEmpty()) {
            final TDoubleArrayList values = doubleStore.get(loc);
            if (values == null)
                return;
            visitor.beginRead(loc, values.size());
            for (TDoubleIterator iterator = values.iterator(); iterator.hasNext();) {
                visitor.handleDouble(iterator.next());
            }
            visitor.endRead(loc);
        } else {
            super.readValues(loc, visitor);
        }
    }

    /**
     * Default visitor handlers are overridden because we don't want to
     * interpret String as double
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void handleString(String value) {
        throw new NotImplementedException("Cannot handle unaggregated measure on non numeric values");
    }

    @Override
    public void handleDouble(double value) {
        // The first double starts a fresh buffer and drops any string buffer.
        if (doubleValues == null) {
            doubleValues = new TDoubleArrayList();
            stringValues = null;
        }

        doubleValues.add(value);
    }

    @Override
    public void endRead(int location) {
        if (doubleValues != null)
            computeOutputData(location, doubleValues);
    }

    private void computeOutputData(int location, TDoubleArrayList values) {
        // Sorting mutates the caller's list. Walking from the end visits values largest first, and
        // duplicates are adjacent, so only the last count needs incrementing.
        values.sort();
        TDoubleArrayList binData = new TDoubleArrayList();
        TIntArrayList binDataCounts = new TIntArrayList();
        TDoubleHashSet set = new TDoubleHashSet();
        for (int i = 0; i < values.size(); i++) {
            double value = values.get(values.size() - 1 - i);
            if (((TDoubleSet) set).add(value)) {
                // There's a new unique value, so just add it to the values
                binData.add(value);
                binDataCounts.add(1);
                // Extents receive each retained distinct value once, not once per occurrence.
                handleExtent(value, location);
            } else {
                // It's a value we already added to the set, we already take it
                // in account and just need to increase the associated count
                binDataCounts.set(binDataCounts.size() - 1, binDataCounts.get(binDataCounts.size() - 1) + 1);
            }
            // If we have enough values in the set (ie, maxValuesPerTensorElement
            // values), we stop.
            if (((TDoubleSet) set).size() >= maxValuesPerTensorElement
                    && (i + 1 >= values.size() || values.get(values.size() - 2 - i) != value)) {
                // Keeps only the largest maxValuesPerTensorElement distinct values. Duplicates of
                // the last kept value are still counted. Example: [3,1,3,2] with max 2 gives
                // [3,2] with counts [2,1].
                break;
            }
        }
        uaData[location] = binData;
        uaDataCounts[location] = binDataCounts;
    }
}
