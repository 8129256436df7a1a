/*
 * Computes a SHA-256 hex fingerprint of build inputs from file metadata and JSON-serialized build
 * configs. Callers create a digest, feed it parts in a fixed order, then call finish once, which
 * returns the hash and resets the digest. Each part is a UTF-8 string followed by a zero byte.
 */
package com.daltetra.dip.imagerebuild;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class ImageBuildDefinitionFingerprinter {

    private static final DKULogger logger = DKULogger.getLogger("dku.imagebuild.definitionfingerprint");

    private ImageBuildDefinitionFingerprinter() {
    }

    public static MessageDigest newDigest() {
        return DigestUtils.getSha256Digest();
    }

    public static String finish(MessageDigest digest) {
        return Hex.encodeHexString(digest.digest());
    }

    public static void updateDigestPart(MessageDigest digest, String value) {
        // A null part adds no bytes at all, so it hashes the same as an omitted part.
        if (value == null) {
            return;
        }
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // The zero separator keeps adjacent parts apart, so ab followed by c hashes differently
        // from a followed by bc.
        digest.update((byte) 0);
    }

    public static void updateDigestWithImageBuildConfigs(MessageDigest digest, AuthCtx authCtx, boolean withSpark) throws IOException {
        ClusterSettings clusterSettings = new ClusterSelector().selectGlobal(authCtx);
        updateDigestPart(digest, JSON.json(clusterSettings.getContainerSettings().buildConfigs));
        if (withSpark) {
            updateDigestPart(digest, JSON.json(clusterSettings.getSparkSettings().buildConfigs));
        }
    }

    public static void updateDigestWithFilesMetadata(MessageDigest digest, Path root, String rootName) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        // A plain file becomes a one-element stream; a directory is walked recursively, following
        // symbolic links, and the walk includes the root itself.
        try (Stream<Path> paths = Files.isDirectory(root) ? Files.walk(root, FileVisitOption.FOLLOW_LINKS) : Stream.of(root)) {
            // Sorting by the normalized metadata path makes the digest independent of the order in
            // which the file system returns entries.
            List<Path> sortedPaths = paths.sorted(Comparator.comparing(candidate -> metadataPath(root, rootName, candidate))).toList();
            for (Path path : sortedPaths) {
                updateDigestForFile(digest, root, rootName, path);
            }
        }
    }

    private static void updateDigestForFile(MessageDigest digest, Path root, String rootName, Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        // Directories and other non-regular entries contribute nothing, so an empty directory
        // hashes like a missing one.
        if (!attributes.isRegularFile()) {
            return;
        }
        updateDigest(digest, metadataPath(root, rootName, path), attributes.size(), attributes.lastModifiedTime().toMillis());
    }

    private static String metadataPath(Path root, String rootName, Path path) {
        Path relativePath = root.relativize(path);
        // The root itself relativizes to an empty path and is labeled with rootName alone.
        if (relativePath.toString().isEmpty()) {
            return rootName;
        }
        // Example: root /env/spec, name spec and file /env/spec/a/b.txt give spec/a/b.txt;
        // platform separators become slashes so the label matches across operating systems.
        return rootName + "/" + relativePath.toString().replace(root.getFileSystem().getSeparator(), "/");
    }

    private static void updateDigest(MessageDigest digest, String path, long size, long lastModified) {
        updateDigestPart(digest, path);
        updateDigestPart(digest, Long.toString(size));
        updateDigestPart(digest, Long.toString(lastModified));
    }

}
