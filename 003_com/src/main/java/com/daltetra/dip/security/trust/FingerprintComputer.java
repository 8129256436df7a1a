/*
 * Computes SHA-256 fingerprints of files and directory trees on a ReadOnlyFS, memoising each
 * path's result in a shared cache of Fingerprint entries. getFingerprint sorts the requested paths
 * and hashes their per-path fingerprints in that order, so the result does not depend on list
 * order or duplicates. A directory's fingerprint hashes each child's name and fingerprint
 * recursively, a file's fingerprint hashes its content, and a missing path gets a fixed value.
 * Cached file hashes are reused while the modification time and length stay the same. Directories
 * and missing paths are recomputed on every request, though their file descendants still hit the
 * cache.
 */
package com.daltetra.dip.security.trust;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.DigestUtils;

public class FingerprintComputer {

    /**
     * Keyed by relative path; the owner supplies the cache, so eviction and clearing are decided
     * outside this class.
     */
    private final Cache<RelFile, Fingerprint> cache;

    public FingerprintComputer(Cache<RelFile, Fingerprint> cache) {
        this.cache = cache;
    }

    public byte[] getFingerprint(ReadOnlyFS fs, List<RelFile> files) throws IOException {
        MessageDigest digester = DigestUtils.getSha256Digest();
        // The TreeSet orders by RelFile's natural ordering and drops duplicates, so [b, a, a] and
        // [a, b] give the same digest.
        SortedSet<RelFile> sortedFiles = new TreeSet<>(files);

        for (RelFile file : sortedFiles) {
            digester.update(getCacheEntry(file).getOrComputeFingerprint(fs));
        }
        return digester.digest();
    }

    public byte[] getFingerprint(ReadOnlyFS fs, RelFile file) throws IOException {
        return getFingerprint(fs, ImmutableList.of(file));
    }

    private Fingerprint getCacheEntry(RelFile file) {
        try {
            // The loader only constructs an empty entry and throws no checked exception, so
            // ExecutionException is treated as unreachable; the hashing itself happens later,
            // outside the cache load.
            return cache.get(file, () -> new Fingerprint(file));
        } catch (ExecutionException e) {
            throw new RuntimeException("Impossible", e);
        }
    }

    public class Fingerprint {

        final RelFile file;

        /**
         * Null until the first compute; this field, together with type, lastModified and length,
         * is read and written under the entry's monitor through getOrComputeFingerprint.
         */
        byte[] cachedFingerprint;
        long lastModified;
        long length;
        RelFileAttribute.FileType type;

        private Fingerprint(RelFile file) {
            this.file = file;
        }

        private void computeDirectory(ReadOnlyFS fs) throws IOException {
            MessageDigest digest = DigestUtils.getSha256Digest();
            // The type prefix byte keeps a directory digest and a file digest from being computed
            // over the same bytes.
            digest.update((byte) 'D');
            List<RelFile> children = fs.listFiles(file);
            // Children are hashed in the order listFiles returns them. Each child's name is hashed
            // as well as its content, so renaming a child changes its parent's fingerprint.
            for (RelFile child : children) {
                digest.update(DigestUtils.sha256(child.getLeafName()));
                digest.update(getCacheEntry(child).getOrComputeFingerprint(fs));
            }

            type = RelFileAttribute.FileType.DIRECTORY;
            // -1 records that no size or timestamp applies; non-file entries are recomputed on
            // every request anyway.
            lastModified = -1;
            length = -1;
            cachedFingerprint = digest.digest();
        }

        private void computeFile(ReadOnlyFS fs, RelFileAttribute attrs) throws IOException {
            MessageDigest digest = DigestUtils.getSha256Digest();
            digest.update((byte) 'F');
            try (InputStream stream = fs.readStream(file)) {
                DigestUtils.updateDigest(digest, stream);
            }

            type = RelFileAttribute.FileType.FILE;
            lastModified = attrs.getLastModified();
            length = attrs.getLength();
            cachedFingerprint = digest.digest();
        }

        private void computeMissing() {
            type = null;
            lastModified = -1;
            length = -1;
            // Every missing path, and every path that is neither a file nor a directory, shares
            // this one value.
            cachedFingerprint = DigestUtils.sha256("?");
        }

        private void compute(ReadOnlyFS fs) throws IOException {
            RelFileAttribute attrs = fs.getAttributes(file);
            // Any attribute type other than DIRECTORY or FILE is fingerprinted as missing, just as
            // a null result is.
            if (attrs != null && attrs.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                computeDirectory(fs);
            } else if (attrs != null && attrs.getFileType() == RelFileAttribute.FileType.FILE) {
                computeFile(fs, attrs);
            } else {
                computeMissing();
            }
        }

        private boolean shouldRecomputeFingerprint(ReadOnlyFS fs) throws IOException {
            if (cachedFingerprint == null) {
                return true;
            }
            if (this.type != RelFileAttribute.FileType.FILE) {
                return true;
            }
            RelFileAttribute attrs = fs.getAttributes(file);
            if (attrs == null) {
                return true;
            }
            // Only the timestamp and length are compared, so the cached content hash is returned
            // whenever both match the stored values.
            return attrs.getLastModified() != this.lastModified || attrs.getLength() != this.length;
        }

        /**
         * Synchronized per entry, so concurrent callers for one path compute it once. A directory
         * holds its own lock while it takes each child's lock in turn, top-down.
         */
        private synchronized byte[] getOrComputeFingerprint(ReadOnlyFS fs) throws IOException {
            if (shouldRecomputeFingerprint(fs)) {
                compute(fs);
            }
            return cachedFingerprint;
        }
    }
}
