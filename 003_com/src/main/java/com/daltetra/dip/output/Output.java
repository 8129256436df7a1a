package com.daltetra.dip.output;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;

/**
 * API to a writer that writes to an FSLike<p/>
 * For the output of an operation, see {@link OutputWriter}
 **/
public interface Output {

    public enum WriteMode {
        OVERWRITE,
        APPEND
    }

    /**
     * Implementations may ignore the mode: SingleFileOutput builds the same writer for both
     * values.
     */
    public OutputWriter getWriter(WriteMode writeMode) throws IOException, DKUSecurityException, InterruptedException, CodedException;

}
