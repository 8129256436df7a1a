/*
 * Lets a configuration report the identifier of the folder supplying its files.
 */
package com.daltetra.dip.datasets.fs;

public interface FolderProvidedFilesConfig {

    public String getFolderSmartId();
}
