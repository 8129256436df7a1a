/*
 * Adapts a plugin file-system provider to FSProvider: subclasses supply init and a single-argument
 * browse, and this class adds strategy filtering and deletion on top of them. Both delete methods
 * route to deleteRecursive, so files and directories share one deletion path.
 */
package com.daltetra.dip.plugin;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSProvider;
import com.google.gson.JsonObject;

import java.io.IOException;

public abstract class CustomFSProvider implements FSProvider {

    public abstract void init(String projectKey, JsonObject folderConfig, JsonObject autonomousFolderConfig, String path) throws IOException;

    public abstract FSBrowsePath browse(String path) throws IOException, DKUSecurityException, CodedException;

    /**
     * Returns the browsed entry only when its kind matches the strategy; for example a directory
     * browsed with strategy FILE, or a null result, falls through to an empty FSBrowsePath.
     */
    @Override
    public FSBrowsePath browse(String path, FSBrowseStrategy fsBrowseStrategy) throws IOException, DKUSecurityException, CodedException {
        FSBrowsePath ret = this.browse(path);
        if (ret != null) {
            if (!ret.directory && (fsBrowseStrategy == FSBrowseStrategy.FILE || fsBrowseStrategy == FSBrowseStrategy.FILE_OR_DIRECTORY)) {
                return ret;
            } else if (ret.directory && (fsBrowseStrategy == FSBrowseStrategy.DIRECTORY || fsBrowseStrategy == FSBrowseStrategy.FILE_OR_DIRECTORY)) {
                return ret;
            }
        }
        return new FSBrowsePath();
    }

    /**
     * Returns true whenever deleteRecursive returns without throwing.
     */
    @Override
    public boolean deleteFile(String path) throws IOException, CodedException, DKUSecurityException {
        deleteRecursive(path);
        return true;
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException, CodedException, DKUSecurityException {
        deleteRecursive(path);
        return true;
    }

}
