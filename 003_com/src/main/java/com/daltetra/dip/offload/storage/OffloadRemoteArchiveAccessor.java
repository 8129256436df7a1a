/*
 * Streams a model's local files into one tar archive on remote storage, and downloads that archive
 * back to a local path, checking its size and SHA-256 in both directions. In write, the remote
 * stream is wrapped in a byte counter, a digest and a tar writer, so the recorded size and hash
 * describe exactly the bytes sent. Each file is compared with its discovered size and modification
 * time three times: before it is opened, just after, and after it is copied. Only then is an entry
 * with its own hash added to the manifest's file list. download compares what arrived with the
 * size and hash held in the local reference.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.OffloadException;
import com.daltetra.dip.offload.OffloadLocalFilesCollector.OffloadLocalFile;
import com.daltetra.dip.offload.OffloadLocalReference;
import com.daltetra.dip.offload.OffloadRemoteManifest;
import com.daltetra.dip.offload.OffloadRemoteManifest.ArchiveFile;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public final class OffloadRemoteArchiveAccessor {

    /**
     * One buffer of this size is allocated per call and reused by every copy loop in that call,
     * including across all entries of one archive.
     */
    private static final int BUFFER_SIZE = 8192;

    public void download(
        FullModelId fmi,
        OffloadRemoteStorage remoteStorage,
        OffloadLocalReference reference,
        Path localDestination
    ) throws IOException, OffloadException {
        // The digest is fed by DigestOutputStream as bytes go to the local file, so the hash
        // covers exactly the written bytes without reading the file a second time.
        final MessageDigest digest = DigestUtils.getSha256Digest();
        final byte[] buffer = new byte[BUFFER_SIZE];
        final long archiveSize;
        // Writes pass through the digest, then the counter, then the file; try-with-resources
        // closes them in reverse, so the file is flushed and closed before verification.
        try (
            final InputStream input = remoteStorage.open(reference.remoteArtefacts.getArchiveRemotePath());
            final OutputStream localOutput = Files.newOutputStream(localDestination);
            final CountingOutputStream countedOutput = new CountingOutputStream(localOutput);
            final DigestOutputStream output = new DigestOutputStream(countedOutput, digest)
        ) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Read inside the try so it reflects every written byte, e.g. a 10,000-byte archive
            // read as 8,192 then 1,808 bytes gives 10,000.
            archiveSize = countedOutput.getByteCount();
        }

        // Hex.encodeHexString produces lowercase hex, and the comparison below is case-sensitive,
        // so the reference hash must be stored in lowercase.
        final String archiveSha256 = Hex.encodeHexString(digest.digest());
        // Runs after the streams are closed; on a mismatch the downloaded file is left at
        // localDestination, as this method does not delete it.
        if (archiveSize != reference.remoteArtefacts.archiveSize || !archiveSha256.equals(reference.remoteArtefacts.archiveSha256)) {
            throw OffloadException.remoteVerificationFailed(
                fmi,
                "Downloaded remote model offload archive does not match its reference",
                null
            );
        }
    }

    /**
     * Fills in remoteManifest.archive.size and sha256 and returns the size. If any entry throws,
     * these two fields are not set, although entries already added to the file list remain.
     */
    public long write(
        FullModelId fmi,
        OffloadRemoteStorage remoteStorage,
        String archivePath,
        List<OffloadLocalFile> localFiles,
        OffloadRemoteManifest remoteManifest
    ) throws IOException, OffloadException {
        final MessageDigest archiveDigest = DigestUtils.getSha256Digest();
        // Layering is tar, then digest, then counter, then remote, so size and hash cover tar
        // headers, padding and end records as well as file content.
        try (
            final OutputStream remote = remoteStorage.create(archivePath);
            final CountingOutputStream counted = new CountingOutputStream(remote);
            final DigestOutputStream digestOutput = new DigestOutputStream(counted, archiveDigest);
            final TarArchiveOutputStream tar = new TarArchiveOutputStream(digestOutput)
        ) {
            // The POSIX/PAX modes let names over 100 characters, entry sizes beyond the ustar 8
            // GiB octal limit, and non-ASCII names be stored instead of failing.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            tar.setAddPaxHeadersForNonAsciiNames(true);

            final byte[] buffer = new byte[BUFFER_SIZE];
            // Entries appear in the archive and in the manifest in the order of localFiles.
            for (OffloadLocalFile localFile : localFiles) {
                writeFileEntry(fmi, tar, localFile, remoteManifest.archive.files, buffer);
            }
            // finish writes the end-of-archive records, so it must come before the counter and
            // digest are read; reading them earlier would leave those bytes out.
            tar.finish();
            remoteManifest.archive.size = counted.getByteCount();
            remoteManifest.archive.sha256 = Hex.encodeHexString(archiveDigest.digest());
        }
        return remoteManifest.archive.size;
    }

    /**
     * Copies one file into the tar, guarding against the file changing between discovery and the
     * end of the copy, then records its path, size, modification time and hash in manifestFiles.
     */
    private void writeFileEntry(
        FullModelId fmi,
        TarArchiveOutputStream tar,
        OffloadLocalFile localFile,
        List<ArchiveFile> manifestFiles,
        byte[] buffer
    ) throws IOException, OffloadException {
        // First check: the current state must still be a regular, non-link file with the size and
        // millisecond modification time seen at discovery.
        final BasicFileAttributes before = readNoFollowAttributes(fmi, localFile.path);
        if (!sameFileState(localFile, before)) {
            throw OffloadException.localFileMutated(fmi, "Model file changed after discovery: " + localFile.path, null);
        }

        final MessageDigest fileDigest = DigestUtils.getSha256Digest();
        long copied = 0;
        // Opening refuses to follow a link; the attributes are read again right after, by path, to
        // catch the file being replaced between the first check and the open.
        try (final InputStream input = openFileWithoutFollowingLinks(fmi, localFile.path)) {
            final BasicFileAttributes current = readNoFollowAttributes(fmi, localFile.path);
            if (!sameFileState(before, current)) {
                throw OffloadException.localFileMutated(fmi, "Model file changed before it was opened: " + localFile.path, null);
            }
            // The entry is named by archivePath, not by the local path; its size and modification
            // time come from the pre-open attributes, so the header is fixed before any content is
            // copied.
            final TarArchiveEntry entry = new TarArchiveEntry(localFile.archivePath);
            entry.setSize(before.size());
            entry.setModTime(before.lastModifiedTime().toMillis());
            tar.putArchiveEntry(entry);
            // The finally closes the entry even when a read fails, so the tar stream is not left
            // in the middle of an entry; the original exception still propagates.
            try {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    tar.write(buffer, 0, read);
                    // The per-file digest sees the same bytes as the tar entry and is separate
                    // from the archive-wide digest.
                    fileDigest.update(buffer, 0, read);
                    copied += read;
                }
            } finally {
                tar.closeArchiveEntry();
            }
        }
        // Third check, after the input is closed: the byte count must equal the header size, e.g.
        // 5,000 expected against 4,000 read fails, and the attributes must still match.
        final BasicFileAttributes after = readNoFollowAttributes(fmi, localFile.path);
        if (copied != before.size() || !sameFileState(before, after)) {
            throw OffloadException.localFileMutated(fmi, "Model file changed while it was archived: " + localFile.path, null);
        }
        // Reached only after all three checks pass; the size recorded is the copied count, and the
        // time is taken from the pre-open attributes.
        manifestFiles.add(new ArchiveFile(
            localFile.archivePath,
            copied,
            before.lastModifiedTime().toMillis(),
            Hex.encodeHexString(fileDigest.digest())
        ));
    }

    /**
     * Any IOException, including a missing file, becomes unsafeLocalFile. NOFOLLOW_LINKS makes a
     * link report its own attributes, which the isSymbolicLink tests depend on.
     */
    private BasicFileAttributes readNoFollowAttributes(FullModelId fmi, Path path) throws OffloadException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            throw OffloadException.unsafeLocalFile(fmi, "Could not inspect model file: " + path, e);
        }
    }

    /**
     * If the file system cannot honour NOFOLLOW_LINKS, the file is rejected rather than opened
     * through a link. On other I/O errors, the attributes are read again to report a file swapped
     * for a link; otherwise the original error is rethrown. That re-read itself throws
     * unsafeLocalFile if the path has gone.
     */
    private InputStream openFileWithoutFollowingLinks(
        FullModelId fmi,
        Path path
    ) throws IOException, OffloadException {
        try {
            return new BufferedInputStream(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS));
        } catch (UnsupportedOperationException e) {
            throw OffloadException.unsafeLocalFile(fmi, "Could not securely open model file: " + path, e);
        } catch (IOException e) {
            final BasicFileAttributes attributes = readNoFollowAttributes(fmi, path);
            if (attributes.isSymbolicLink()) {
                throw OffloadException.unsafeLocalFile(fmi, "Model file became a symbolic link before it was opened", e);
            }
            throw e;
        }
    }

    /**
     * Compares current attributes with the discovery record: the file must be regular, not a link,
     * and have equal size and modification time in milliseconds.
     */
    private boolean sameFileState(OffloadLocalFile localFile, BasicFileAttributes attributes) {
        return attributes.isRegularFile()
            && !attributes.isSymbolicLink()
            && localFile.size == attributes.size()
            && localFile.lastModified == attributes.lastModifiedTime().toMillis();
    }

    /**
     * Both snapshots must be regular non-link files, with equal size and modification time
     * compared in milliseconds.
     */
    private boolean sameFileState(BasicFileAttributes left, BasicFileAttributes right) {
        return left.isRegularFile()
            && !left.isSymbolicLink()
            && right.isRegularFile()
            && !right.isSymbolicLink()
            && left.size() == right.size()
            && left.lastModifiedTime().toMillis() == right.lastModifiedTime().toMillis();
    }
}
