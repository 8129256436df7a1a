package com.daltetra.dip.hive;

import org.apache.hadoop.fs.FileSystem;

/**
 * Output written by a Hive or Pig script to a temporary path (src) on a filesystem, to be moved to
 * its final path (dst) once the script succeeded.
 */
public class HdfsPathSubstitution {
    public final FileSystem fs;
    public final String src;
    public final String dst;

    public HdfsPathSubstitution(FileSystem fs, String src, String dst) {
        this.fs = fs;
        this.src = src;
        this.dst = dst;
    }
}
