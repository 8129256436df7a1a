/*
 * Base for aggregators that collect doubles or strings per location and may spill them through the
 * parent, acting as the parent's visitor when the file is read back. It owns a data array with one
 * entry per location, whose zero entries mark empty locations, and an optional array of non-null
 * counts. The handle overloads reject null or empty input, choose the double or string store,
 * count the value and trigger a flush when due; onEnd writes the remainder and replays the file.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.io.ColumnBlock;

import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.set.hash.TDoubleHashSet;

import java.io.IOException;
import java.util.HashSet;
import java.util.TreeMap;

public abstract class FlushableAggregatorImpl<T,U> extends FlushableAggregator implements FlushableAggregator.Visitor{

    /**
     * Used when the application parameter dku.aggregators.countd.flushPass is not set.
     */
    private static final int DEFAULT_PASS_NUMBER = 250000;
    public final double[] data;
    private final long [] nonNullCounts;

    protected TreeMap<Integer, T> doubleStore;
    protected TreeMap<Integer, U> stringStore;
    protected T doubleValues;
    protected U stringValues;
    public boolean hasNullValues;

    public FlushableAggregatorImpl(double[] data,long [] nonNullCounts,String column, int passNumber) {
        // The number of locations is data.length, which readValues walks on replay.
        super(column, passNumber,data.length);
        this.visitor = this;
        this.data = data;
        this.nonNullCounts = nonNullCounts;
    }

    public FlushableAggregatorImpl(double[] data,long [] nonNullCounts,String column) {
        this(data,nonNullCounts, column, ApplicationConfigurator.getParams().getIntParam("dku.aggregators.countd.flushPass", DEFAULT_PASS_NUMBER));
    }

    public boolean handle(double value,int loc) throws IOException{
        return handle(value, loc, true);
    }

    public boolean handle(double value,int loc, boolean incrementNonNullCount) throws IOException{
        if(!Double.isFinite(value)){
            hasNullValues = true;
            return false;
        }
        // The first double value creates the double store and drops any string store, so an
        // instance works in one mode at a time.
        if(doubleStore == null){
            doubleStore = new TreeMap<>();
            stringStore = null;
        }
        if(incrementNonNullCount){
            incrementNonNull(loc);
        }
        // A flush writes the whole double store and empties it.
        if(needFlush()){
            flushDoubleToDisk(doubleStore);
        }
        return true;
    }

    public boolean handle(Object objValue,int loc) throws IOException{
        return handle(objValue, loc, true);
    }

    public boolean handle(Object objValue,int loc, boolean incrementNonNullCount) throws IOException{
        final String value = objValue == null ? null : objValue.toString();
        // Null and empty strings both count as null input.
        if(value == null || value.isEmpty()){
            hasNullValues = true;
            return false;
        }
        if(stringStore == null){
            stringStore = new TreeMap<>();
            doubleStore = null;
        }
        if(incrementNonNullCount){
            incrementNonNull(loc);
        }
        if(needFlush()){
            flushStringToDisk(stringStore);
        }
        return true;
    }

    public void onEnd() throws IOException {
        onEnd(true);
    }

    public void onEnd(boolean storeLocation) throws IOException {
        // memType records the mode for later random-access reads.
        memType = (stringStore != null) ? ColumnBlock.MemoryType.STRING : ColumnBlock.MemoryType.DOUBLE;
        // Without any earlier flush, nothing is read back and the values stay in the stores.
        // Otherwise the remaining store is flushed so the file is complete, the mode is captured
        // before the stores are cleared, and readValues passes every location back to this
        // visitor.
        if(hasBeenFlushed()){
            if(stringStore != null){
                flushStringToDisk(stringStore);
            }else{
                flushDoubleToDisk(doubleStore);
            }
            boolean readAsString = stringStore != null;
            stringStore = null;
            doubleStore = null;
            readValues(readAsString,storeLocation);
        }
    }

    /**
     * Replays another aggregator's collection into destination, counting each value as non-null;
     * collections of any other type add nothing. Returns data[destination] after the replay.
     */
    public double merge(int destination, Object values) throws IOException {
        if(values instanceof TDoubleHashSet){
            TDoubleIterator iterator = ((TDoubleHashSet)values).iterator();
            while(iterator.hasNext()){
                handle(iterator.next(), destination);
            }
        } else if(values instanceof TDoubleArrayList){
            TDoubleIterator iterator = ((TDoubleArrayList)values).iterator();
            while(iterator.hasNext()){
                handle(iterator.next(), destination);
            }
        } else if(values instanceof HashSet){
            for(Object value : (HashSet<?>)values){
                handle((String)value, destination);
            }
        }
        return data[destination];
    }

    protected void incrementNonNull(int loc) {
        // The count array may be null, in which case counting is skipped.
        if (nonNullCounts != null) nonNullCounts[loc] += 1;
    }

    @Override
    protected boolean isLocationEmpty(int loc) {
        // A location is empty exactly when its data entry is zero, so any location with a record
        // on disk must hold a non-zero value.
        return data[loc] == 0;
    }

    @Override
    public void beginRead(int location,int length) {
        // Clears the per-location buffers before the values of a new location arrive.
        doubleValues = null;
        stringValues = null;
    }


}
