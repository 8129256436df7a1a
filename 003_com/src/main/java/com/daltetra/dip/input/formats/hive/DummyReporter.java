/*
 * A Hadoop mapred Reporter that does nothing and keeps no state: status, counter-increment and
 * progress calls are discarded, counter and input-split lookups return null, and progress always
 * reads as 0.
 */
package com.daltetra.dip.input.formats.hive;

import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;

public class DummyReporter implements Reporter{

    @Override
    public void setStatus(String status) {

    }

    @Override
    public Counters.Counter getCounter(Enum<?> counterName) {
        // Callers that ask for a counter get null here rather than a counter they could increment.
        return null;
    }

    @Override
    public Counters.Counter getCounter(String group, String name) {
        return null;
    }

    @Override
    public void incrCounter(Enum<?> counterName, long amount) {

    }

    @Override
    public void incrCounter(String group, String name, long amount) {

    }

    @Override
    public InputSplit getInputSplit() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public void progress() {

    }
    
}
