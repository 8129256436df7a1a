package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.File;

/**
 * Maps a path relative to a transaction root onto the physical file behind it.
 */
public interface RelFileResolver {
    public File resolve(RelFile file);
}
