/*
 * Translates Hadoop input splits between the older mapred API and the newer mapreduce API, in both
 * directions, so a split made under one API can be passed to code written for the other. Only file
 * splits are handled: the path, start offset, length and host locations are copied into a new
 * split of the other API's FileSplit type.
 */
package com.daltetra.dip.shaker.mrimpl.compat;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapreduce.InputSplit;

public class InputSplitConverter {
    /**
     * Subclasses of FileSplit also pass this check and are rebuilt as a plain FileSplit. Any other
     * split type ends in a RuntimeException naming its class.
     */
    public static InputSplit convertInputSplit(org.apache.hadoop.mapred.InputSplit oldSplit) throws IOException {
        if (oldSplit instanceof FileSplit) {
            FileSplit oldFileSplit = (FileSplit) oldSplit;
            return new org.apache.hadoop.mapreduce.lib.input.FileSplit(
                    oldFileSplit.getPath(),
                    oldFileSplit.getStart(),
                    oldFileSplit.getLength(),
                    oldFileSplit.getLocations());
        }
        throw new RuntimeException("Translation of " + oldSplit.getClass().getName() + " between mapred->mapreduce APIs is not implemented");
    }
    /**
     * This is the reverse of the method above. Java picks the overload by the argument's static
     * type.
     */
    public static org.apache.hadoop.mapred.InputSplit convertInputSplit(InputSplit newSplit) throws IOException {
        if (newSplit instanceof org.apache.hadoop.mapreduce.lib.input.FileSplit) {
            org.apache.hadoop.mapreduce.lib.input.FileSplit newFileSplit = (org.apache.hadoop.mapreduce.lib.input.FileSplit) newSplit;
            return new FileSplit(newFileSplit.getPath(), newFileSplit.getStart(), newFileSplit.getLength(), newFileSplit.getLocations());
        }
        throw new RuntimeException("Translation of " + newSplit.getClass().getName() + " between mapreduce->mapred APIs is not implemented");
    }
}
