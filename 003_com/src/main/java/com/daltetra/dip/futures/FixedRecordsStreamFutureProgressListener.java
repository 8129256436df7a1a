/*
 * Turns input-split progress reports into a FutureProgressState update, storing either the record
 * count or the compressed byte count depending on the state's unit.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.input.InputSplitProgressListener;

public class FixedRecordsStreamFutureProgressListener extends InputSplitProgressListener {
    private FutureProgressState state;

    public FixedRecordsStreamFutureProgressListener(FutureProgressState state) {
        this.state = state;
    }

    @Override
    public synchronized void setData(long compressedBytes, long uncompressedBytes, long readRecords) throws InterruptedException {
        super.setData(compressedBytes, uncompressedBytes, readRecords);
        updateState();
    }

    private void updateState() throws InterruptedException {
        // With a null state, only the superclass bookkeeping runs.
        if (state != null) {
            if (state.unit == FutureProgressState.StateUnit.RECORDS) {
                state.set(readRecords);
            } else {
                state.set(compressedBytes);
            }
        }
    }
}
