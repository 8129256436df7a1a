/*
 * Keeps the result of the latest popular-datasets run as JSON files under "most-used-datasets":
 * the entry list, that run's metadata, and a growing history of every run's metadata. Readers
 * return null, or an empty history, when a file is absent. All reads and saveOutput lock on the
 * service instance, so a read never falls between saveOutput deleting a file and renaming its
 * replacement into place.
 */
package com.daltetra.dip.populardatasets;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class PopularDatasetsCacheService {
    private static final String DIRECTORY = "most-used-datasets";

    /**
     * Wraps the list in a one-field object so it is written and read as a JSON object.
     */
    private static class ListWrapper {
        public List<MostUsedDatasetInfos> mostUsedDatasetInfos;
        public ListWrapper(List<MostUsedDatasetInfos> mostUsedDatasetInfos) {
            this.mostUsedDatasetInfos = mostUsedDatasetInfos;
        }
    }

    public @Nullable List<MostUsedDatasetInfos> getMostUsedDatasetLastResult() throws IOException {
        var listFile = getListFile();

        // The existence check and the parse share the lock, so saveOutput cannot delete the file
        // between them.
        synchronized (this) {
            if (!listFile.exists())
                return null;

            return JSON.parseFile(getListFile(), ListWrapper.class).mostUsedDatasetInfos;
        }
    }

    public PopularDatasetsProcessing.@Nullable RunMetadata getLastResultMetadata() throws IOException {
        var metaFile = getMetaFile();

        synchronized (this) {
            if (!metaFile.exists())
                return null;

            return JSON.parseFile(metaFile, PopularDatasetsProcessing.RunMetadata.class);
        }
    }

    public List<PopularDatasetsProcessing.RunMetadata> getMetadataHistory() throws IOException {
        var historyFile = getMetaHistoryFile();

        synchronized (this) {
            if (!historyFile.exists())
                return new ArrayList<>();

            // The TypeToken keeps the element type so entries come back as RunMetadata rather than
            // generic maps.
            return JSON.parseFile(historyFile, new TypeToken<List<PopularDatasetsProcessing.RunMetadata>>() {});
        }
    }

    /**
     * Writes both new files to temp names before deleting anything, so a serialization failure
     * leaves the previous files in place. Appends the new metadata to the history, then renames
     * the temp files into place. getMetadataHistory locks the same monitor, which Java allows
     * again from the same thread.
     */
    public synchronized boolean saveOutput(PopularDatasetsProcessing.Output output) throws IOException {
        var tempListFile = DKUApp.getFile(DIRECTORY, "temp-list.json");
        var tempMetaFile = DKUApp.getFile(DIRECTORY, "temp-meta.json");
        var listFile = getListFile();
        var metaFile = getMetaFile();
        var historyFile = getMetaHistoryFile();

        DKUFileUtils.mkdirsParent(tempListFile);

        JSON.prettyToFile(new ListWrapper(output.mostUsedDatasetInfos), tempListFile);
        JSON.prettyToFile(output.lastRunMetadata, tempMetaFile);

        if (listFile.exists())
            DKUFileUtils.forceDelete(listFile);

        if (metaFile.exists())
            DKUFileUtils.forceDelete(metaFile);

        // The history must be read before its file is deleted below, or past runs would be lost.
        var history = getMetadataHistory();

        if (historyFile.exists())
            DKUFileUtils.forceDelete(historyFile);

        history.add(output.lastRunMetadata);

        JSON.prettyToFile(history, historyFile);

        // Returns false if a rename fails. Because of short-circuiting, the metadata rename is not
        // tried when the list rename fails.
        return tempListFile.renameTo(listFile) && tempMetaFile.renameTo(metaFile);
    }

    private static File getListFile() { return DKUApp.getFile(DIRECTORY, "last-list.json"); }
    private static File getMetaFile() { return DKUApp.getFile(DIRECTORY, "last-meta.json"); }
    private static File getMetaHistoryFile() { return DKUApp.getFile(DIRECTORY, "history-meta.json"); }
}
