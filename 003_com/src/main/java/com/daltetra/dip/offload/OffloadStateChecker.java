/*
 * Decides whether a model's remote copy still matches its local state, and checks remote objects
 * by size. isUploaded first requires the manifest's paths to equal the union of locally found
 * files and files marked deleted. It then compares each file's size, and for local files also the
 * modification time against the last upload or restore date. verifyRemoteArchive and
 * verifyRemoteObject ask the remote storage for an object's metadata and turn a missing object, a
 * size difference or an I/O failure into an OffloadException.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.storage.OffloadRemoteStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class OffloadStateChecker {

    public static boolean isUploaded(FullModelId fmi, OffloadLocalReference reference, OffloadRemoteManifest manifest) throws IOException, OffloadException {
        if (reference == null || manifest == null) {
            return false;
        }

        var localFiles = new OffloadLocalFilesCollector().collect(fmi);
        // A recorded restore date takes over from the upload date as the point after which a local
        // change counts as unsynchronized.
        var synchronizedDate = reference.restoreDate != null ? reference.restoreDate : reference.uploadDate;

        var localFilesByPath = new HashMap<String, OffloadLocalFilesCollector.OffloadLocalFile>();
        for (var localFile: localFiles.files) {
            localFilesByPath.put(localFile.archivePath, localFile);
        }
        var deletedFilesByPath = new HashMap<String, OffloadLocalReference.DeletedLocalFile>();
        for (var deletedFile: reference.deletedFiles) {
            deletedFilesByPath.put(deletedFile.path, deletedFile);
        }
        var remoteFilesByPath = manifest.getArchiveFilesMap();

        var localPaths = new HashSet<>(localFilesByPath.keySet());
        localPaths.addAll(deletedFilesByPath.keySet());

        // Deleted files count as present, so the path sets must match exactly: an extra local
        // file, or a manifest file with neither a local copy nor a deletion mark, means not
        // uploaded.
        if (!localPaths.equals(remoteFilesByPath.keySet())) {
            return false;
        }

        for (var remoteFileEntry: remoteFilesByPath.entrySet()) {
            var localFile = localFilesByPath.get(remoteFileEntry.getKey());
            var remoteFile = remoteFileEntry.getValue();

            // A path that is both present locally and marked deleted is judged by its local file.
            if (localFile != null) {
                // With synchronizedDate 1000, a local file whose lastModified is 1500 changed
                // after the sync, so the model is not considered uploaded even if its size
                // matches.
                if (localFile.size != remoteFile.size || localFile.lastModified > synchronizedDate) {
                    return false;
                }
            } else {
                // The set equality above ensures that a path with no local file has a deletion
                // record, so deletedFile is not null here.
                var deletedFile = deletedFilesByPath.get(remoteFileEntry.getKey());
                if (deletedFile.size != remoteFile.size) {
                    return false;
                }
            }
        }

        return true;
    }

    public static void verifyRemoteArchive(FullModelId fmi, OffloadRemoteStorage remoteStorage, OffloadLocalReference reference) throws OffloadException {
        // Checks the object at namespace/archivePath against the recorded archive size.
        verifyRemoteObject(fmi, remoteStorage, reference.remoteArtefacts.getArchiveRemotePath(), reference.remoteArtefacts.archiveSize);
    }

    /**
     * Only existence and size are compared; no hash of the remote object is read.
     */
    public static void verifyRemoteObject(FullModelId fmi, OffloadRemoteStorage remoteStorage, String remotePath, long expectedSize) throws OffloadException {
        try {
            var remote = remoteStorage.stat(remotePath);
            if (remote == null || remote.size != expectedSize) {
                throw OffloadException.remoteVerificationFailed(fmi, "Remote model storage object size does not match: " + remotePath, null);
            }
        } catch (IOException err) {
            // I/O errors while reading the metadata are wrapped with the original exception as
            // cause, so callers handle a single exception type.
            throw OffloadException.remoteVerificationFailed(fmi, "Could not verify remote model storage object: " + remotePath, err);
        }
    }
}
