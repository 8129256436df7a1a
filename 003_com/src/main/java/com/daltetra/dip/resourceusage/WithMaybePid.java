package com.daltetra.dip.resourceusage;

/**
 * Something that runs as a local process whose pid may not be known (yet).
 */
public interface WithMaybePid {
    /**
     * @return the pid, or a value of 0 or less when it is not available
     */
    public int getPidIfAvailable();
}
