package com.daltetra.dip.input.stream;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.InputSplit;

import java.io.IOException;

/**
 * A split read as a sequence of streams, handed out one at a time by nextStream.
 */
public abstract class StreamsInputSplit implements InputSplit {
    public abstract void reset();

    /** Returns null when no stream is left; caller owns the stream and should close it when done */
    public abstract EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException;
}
