package com.daltetra.dip.fs;

/**
 * One move from fromPath to toPath; isDirectory tells whether a directory is moved.
 */
public class FSMovingItem {

    public String fromPath, toPath;
    public boolean isDirectory;


    public FSMovingItem(String fromPath, String toPath, boolean isDirectory) {
        this.fromPath = fromPath;
        this.toPath = toPath;
        this.isDirectory = isDirectory;
    }
}
