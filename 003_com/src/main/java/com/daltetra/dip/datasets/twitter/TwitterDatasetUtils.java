/*
 * Derives the dataset that tweets are actually written to.
 */
package com.daltetra.dip.datasets.twitter;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;

public class TwitterDatasetUtils {

	public static Dataset generateTwitterOutputDataset(Dataset dataset) {
        assert dataset.getType().equals("Twitter");

        TwitterDatasetConfig srcConfig = dataset.getParamsAs(TwitterDatasetConfig.class);
        
        // A serialize round trip gives a separate copy, so the changes below leave the source
        // dataset untouched. The copy keeps the source connection and path but becomes a managed
        // Filesystem dataset.
        Dataset copy = Dataset.fromSerialized(dataset.serialize());
        copy.setType("Filesystem");
    	FilesystemDatasetConfig config = new FilesystemDatasetConfig();
    	config.connection = srcConfig.connection;
    	config.path = srcConfig.path;
        copy.setParams(config);
        copy.setManaged(true);
        
        return copy;
	}
}
