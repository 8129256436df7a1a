package com.daltetra.dip.hadoop;

/**
 * Path helpers for Hadoop filesystem paths and URIs.
 */
public class HDFSPathUtils {
    private HDFSPathUtils() {}

    /**
     * Joins a root (a path or a URI such as hdfs://nn/data/ds) and a path relative to it with
     * exactly one "/" between them. For example, "hdfs://nn/data/" and "/2014/05/" give
     * "hdfs://nn/data/2014/05/". An empty relative path gives the root.
     */
    public static String concat(String root, String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return root;
        }
        String r = root;
        while (r.endsWith("/")) {
            r = r.substring(0, r.length() - 1);
        }
        String p = relativePath;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return r + "/" + p;
    }
}
