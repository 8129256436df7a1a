/*
 * Holds one detector's match result, with per-row status bytes, counts and a total score; matches
 * sort by score, highest first.
 */
package com.daltetra.dip.shaker.types;

public class DataTypeMatch implements Comparable<DataTypeMatch> {
    public static final byte STATUS_UNKNOWN = 0;
    public static final byte STATUS_OK = 1;
    public static final byte STATUS_NOK = 2;
    public static final byte STATUS_MISSING = 3;
    
    public MeaningDetector type;
    public byte[] rowStatus;
    public double totalDetectionScore;
    public int nbParses, nbFails, nbEmpty;

    public double trustScore() {
        return totalDetectionScore;
    }

    @Override
    public int compareTo(DataTypeMatch that) {
        // For example, this 0.5 and that 0.7 give 200, so this sorts later; gaps under 0.001
        // truncate to 0 and compare as equal.
        return (int) (1000 * (-trustScore() + that.trustScore()));
    }
}
