/*
 * Gathers file paths into one list; both adders append in call order and return this for chaining.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.fs.FSPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileBucket {
    /**
     * Duplicates are kept, since a list is used.
     */
    public List<FSPath> paths = new ArrayList<FSPath>();
    
    public FileBucket() {}
    
    public FileBucket withPath(FSPath path) {
        paths.add(path);
        return this;
    }
    
    public FileBucket withPaths(Collection<FSPath> path) {
        paths.addAll(path);
        return this;
    }
}
