/*
 * Holds an images path and a tables path, with a copy constructor and a merge that overrides only
 * the paths the other instance sets.
 */
package com.daltetra.dip.docextraction.common;

public class AssetsStoragePaths {
    public String images;
    public String tables;

    public AssetsStoragePaths() {
    }

    public AssetsStoragePaths(String images, String tables) {
        this.images = images;
        this.tables = tables;
    }

    public AssetsStoragePaths(AssetsStoragePaths other) {
        // A null source leaves both paths null, giving the same result as the no-argument
        // constructor.
        if(other == null) return;
        this.images = other.images;
        this.tables = other.tables;
    }

    /**
     * Merge the non-null paths from 'other' to the current instance.
     */
    public void merge(AssetsStoragePaths other) {
        if(other == null) return;
        if(other.images != null) this.images = other.images;
        if(other.tables != null) this.tables = other.tables;
    }
}
